/*
 * Runs the connector's public searches end to end against a local HTTPS LoggerServer holding the
 * events of stubs/events.cef. start() launches that server on a free port, runs the launcher,
 * saves the server URL the conf files set, points ArcsightLoggerWebServiceClient at the local
 * port, and only then takes the logger from the factory that most tests share. The client's
 * settings are static and shared by all tests, so the tests that change the bucket size or
 * password put them back in finally blocks, keeping the other tests independent of run order.
 * Results are checked through assertSuccess and column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.melvirel.connector.arcsightlog.exception.LoggerException;
import com.melvirel.connector.arcsightlog.implementation.ArcsightLogFactory;
import com.melvirel.connector.arcsightlog.implementation.ArcsightLoggerImpl;
import com.melvirel.connector.arcsightlog.launcher.ArcsightLoggerLauncher;
import com.melvirel.connector.arcsightlog.model.ArcResultField;
import com.melvirel.connector.arcsightlog.model.ArcsightFieldSingleton;
import com.melvirel.connector.arcsightlog.model.ArcsightLogger;
import com.melvirel.connector.arcsightlog.model.ArcsightLoggerResult;
import com.melvirel.connector.arcsightlog.parser.ArcSightCEFParser;
import com.melvirel.connector.arcsightlog.ws.ArcsightLoggerWebServiceClient;
import com.sun.net.httpserver.HttpsServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The connector's jobs as a caller runs them: started by the launcher from the shipped conf files,
 * taken from the factory, against the stand-in logger server with the sample events.
 */
public class ConnectorJobsTest {

	private static HttpsServer server;
	/**
	 * Keeps the URL from the conf files, read before start() replaces it, so the launcher test
	 * still checks the configured value and not the local port.
	 */
	private static String configuredServerUrl;
	private static ArcsightLogger logger;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port. The user and password must equal the ones the
		// client reads from the conf files, which the launcher test expects to be admin and
		// secret.
		server = LoggerServer.start(0, "stubs/events.cef", "admin", "secret");
		// The client's static settings are read and overridden only after this line, since the
		// launcher test expects them to hold the conf values.
		ArcsightLoggerLauncher.main(new String[] { "conf/applicationContext.xml", "conf/logback.xml" });
		configuredServerUrl = ArcsightLoggerWebServiceClient.getServerUrl();
		// Overrides only the URL, after it was saved and before the logger makes any search; the
		// paths and credentials stay as configured.
		ArcsightLoggerWebServiceClient.setServerUrl("https://localhost:" + server.getAddress().getPort());
		logger = ArcsightLogFactory.getRequestObject();
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Gives one key's value from every row, in row order. A row without the key gives null, which
	 * the tests use to show a column that was left out. A result whose data is null makes the loop
	 * throw.
	 */
	private static List<String> column(ArcsightLoggerResult result, String name) {
		List<String> values = new ArrayList<>();
		for (Map<String, String> row : result.getData()) {
			values.add(row.get(name));
		}
		return values;
	}

	/**
	 * Passing the message as the assert text makes a failure show the connector's reason. Equal
	 * row count and maxRecord mean the whole hit set came back in a single result.
	 */
	private static void assertSuccess(ArcsightLoggerResult result, int hits) {
		assertEquals(result.getMessage(), 200, result.getId());
		assertTrue(result.getMessage(), result.getMessage().startsWith("success:"));
		assertEquals(hits, result.getData().size());
		assertEquals(hits, result.getMaxRecord());
	}

	@Test
	public void launcherConfiguresLoggingAndWiresTheConnector() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The root level can only read INFO if the logging file from the launcher's second
		// argument was applied.
		assertEquals(Level.INFO, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
		assertEquals("https://localhost:9443", configuredServerUrl);
		assertEquals(Arrays.asList("/soap/services/LoginService/LoginService",
				"/soap/services/LoginService/LoginService/logout?authToken=", "/server/search", "/server/search/status",
				"/server/search/events", "/server/search/raw_events", "/server/search/close", "admin", "secret"),
				Arrays.asList(ArcsightLoggerWebServiceClient.getLoginPath(), ArcsightLoggerWebServiceClient.getLogoutPath(),
						ArcsightLoggerWebServiceClient.getSearchPath(), ArcsightLoggerWebServiceClient.getSearchStatus(),
						ArcsightLoggerWebServiceClient.getEventRetrivalPath(), ArcsightLoggerWebServiceClient.getRawEventPath(),
						ArcsightLoggerWebServiceClient.getClosePath(), ArcsightLoggerWebServiceClient.getUsername(),
						ArcsightLoggerWebServiceClient.getPassword()));
		// The bucket test below changes this value and restores it to 100 afterwards, so this
		// holds in any run order.
		assertEquals(100, ArcsightLoggerWebServiceClient.getBucketSize());
		assertEquals("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", ArcsightLoggerImpl.getServerDateFormat());
		assertEquals("yyyy-MM-dd HH:mm:ss", ArcsightLoggerImpl.getClientDateFormat());
		assertEquals(60, ArcsightLoggerImpl.getDefaultTimeInMin());
		assertTrue(ArcsightLoggerImpl.getArcsightFields() != null);
		assertTrue(ArcsightFieldSingleton.getArcsightFieldList().contains("sourceAddress"));
		assertTrue(logger instanceof ArcsightLoggerImpl);
		assertTrue(((ArcsightLoggerImpl) logger).getDataClient() != null);
	}

	@Test
	public void sourceIpSearchReturnsTheSourcesEvents() {
		ArcsightLoggerResult result = logger.getSourceIpData("192.0.2.10", null, null, 0, null, false);
		assertSuccess(result, 3);
		assertEquals(Arrays.asList("192.0.2.10", "192.0.2.10", "192.0.2.10"), column(result, "sourceAddress"));
		// rows asked without isRaw leave the row id out
		assertEquals(Arrays.asList(null, null, null), column(result, "_rowId"));
	}

	@Test
	public void destinationIpSearchReturnsTheDestinationsEvents() {
		ArcsightLoggerResult result = logger.getDestinationIpData("198.51.100.20", null, null, 0, null, false);
		assertSuccess(result, 3);
		// The match is on the destination, so these rows have two different sources.
		assertEquals(Arrays.asList("192.0.2.10", "192.0.2.40", "192.0.2.10"), column(result, "sourceAddress"));
	}

	@Test
	public void ipCombinationSearchMatchesBothAddresses() {
		ArcsightLoggerResult result = logger.getIpCombinationData("192.0.2.10", "198.51.100.20", null, null, 0, null,
				false);
		assertSuccess(result, 2);
		// Only two events carry both addresses, and their class ids are 100 and 300.
		assertEquals(Arrays.asList("100", "300"), column(result, "deviceEventClassId"));
	}

	@Test
	public void ipComboWithSeverityMatchesTheSeverity() {
		ArcsightLoggerResult result = logger.getIpComboWithSeverity("192.0.2.10", "198.51.100.20", 5, null, null, 0,
				null, false);
		// Severity 5 narrows those two events down to one.
		assertSuccess(result, 1);
		assertEquals(Arrays.asList("Port scan detected"), column(result, "name"));
	}

	@Test
	public void generalSearchMatchesThreatNameAndTakesQueryAndFields() {
		// Empty addresses and severity 0 add no condition, so only the threat name filters here.
		// SCAN in capitals still finds both scan names, so the name match ignores case.
		ArcsightLoggerResult byName = logger.getResult("", "", 0, "SCAN", null, null, 0, null, false);
		assertSuccess(byName, 2);
		assertEquals(Arrays.asList("Port scan detected", "Slow port scan"), column(byName, "name"));

		Map<String, Object> otherVariable = new HashMap<>();
		otherVariable.put("Query", "deviceProduct = \"IDS\"");
		otherVariable.put("Fields", new ArrayList<>(Arrays.asList("name", "sourceAddress")));
		ArcsightLoggerResult byQuery = logger.getResult("192.0.2.10", "", 0, "", null, null, 0, otherVariable, false);
		assertSuccess(byQuery, 2);
		assertEquals(Arrays.asList("192.0.2.40", "192.0.2.50"), column(byQuery, "sourceAddress"));
		// Fields limits each row to exactly the named keys.
		assertEquals(new HashSet<>(Arrays.asList("name", "sourceAddress")), byQuery.getData().get(0).keySet());
	}

	@Test
	public void customQueryReturnsExactlyTheAskedColumns() {
		// The query text is sent as given. agentSeverity is compared as the number 7 but comes
		// back as the text "7".
		ArcsightLoggerResult result = logger.getCustomQueryResult("agentSeverity = 7 AND name CONTAINS \"brute\"",
				Arrays.asList("name", "agentSeverity"), null, null, 0);
		assertSuccess(result, 1);
		Map<String, String> expected = new HashMap<>();
		expected.put("name", "Brute force login");
		expected.put("agentSeverity", "7");
		assertEquals(expected, result.getData().get(0));
	}

	@Test
	public void rawSearchReturnsTheParsedRawEvents() {
		// With isRaw true, the rows are raw events parsed by ArcSightCEFParser, so their keys are
		// CEF names such as src, Name and severity rather than column names.
		ArcsightLoggerResult result = logger.getSourceIpData("192.0.2.10", null, null, 0, null, true);
		assertSuccess(result, 3);
		assertEquals(Arrays.asList("192.0.2.10", "192.0.2.10", "192.0.2.10"), column(result, "src"));
		assertEquals(Arrays.asList("Port scan detected", "Brute force login", "Policy violation"), column(result, "Name"));
		assertEquals(Arrays.asList("5", "7", "2"), column(result, "severity"));
		// The msg value keeps its spaces up to the next key=.
		assertEquals("user=admin failed 5 times", result.getData().get(1).get("msg"));
	}

	@Test
	public void parserReadsHeaderAndExtensions() {
		// The second line is a single space, and only one map comes back, so a blank line gives no
		// event.
		List<Map<String, String>> parsed = ArcSightCEFParser.CEFToMapConverter(Arrays.asList(
				"CEF:0|Acme|IDS|2.1|200|Malware beacon|8|src=192.0.2.40 msg=three short words request=http://x/?id\\=7 cs1=",
				" "));
		assertEquals(1, parsed.size());
		Map<String, String> event = parsed.get(0);
		// The seven pipe-separated header fields go to fixed keys in order, and the first keeps
		// its CEF: prefix.
		assertEquals(Arrays.asList("CEF:0", "Acme", "IDS", "2.1", "200", "Malware beacon", "8"),
				Arrays.asList(event.get("Version"), event.get("Device Vendor"), event.get("Device Product"),
						event.get("Device Version"), event.get("Signature ID"), event.get("Name"), event.get("severity")));
		assertEquals("192.0.2.40", event.get("src"));
		assertEquals("three short words", event.get("msg"));
		// The Java literal \\= is the CEF escape \=, which the parser turns into a plain =.
		assertEquals("http://x/?id=7", event.get("request"));
		// A key with nothing after = gives an empty string, not null.
		assertEquals("", event.get("cs1"));
	}

	@Test
	public void fieldsNameIsTheFieldListWithoutRowId() {
		// These are the server's columns in reply order without _rowId, which the field details
		// below still list first.
		assertEquals(Arrays.asList("deviceReceiptTime", "deviceVendor", "deviceProduct", "deviceVersion",
				"deviceEventClassId", "name", "agentSeverity", "sourceAddress", "destinationAddress"), logger.getFieldsName());
	}

	@Test
	public void fieldDetailsDescribeTheServersColumns() {
		List<ArcResultField> fields = ((ArcsightLoggerImpl) logger).getFieldDetails();
		List<String> names = new ArrayList<>();
		for (ArcResultField field : fields) {
			names.add(field.getName() + ":" + field.getType());
		}
		assertEquals(Arrays.asList("_rowId:string", "deviceReceiptTime:long", "deviceVendor:string",
				"deviceProduct:string", "deviceVersion:string", "deviceEventClassId:string", "name:string",
				"agentSeverity:int", "sourceAddress:string", "destinationAddress:string"), names);

		// a page the server refuses is skipped, so no descriptions come back
		Map<String, Object> unknownField = new HashMap<>();
		unknownField.put("Fields", new ArrayList<>(Arrays.asList("noSuchField")));
		// The server refuses a Fields name it does not know. getFieldNames then returns null
		// instead of throwing.
		assertNull(ArcsightLoggerWebServiceClient.getFieldNames("", "2000-01-01T00:00:00.000Z",
				"2100-01-01T00:00:00.000Z", 1, unknownField, false));
	}

	@Test
	public void timesGoOutInServerFormatAndMissingOnesTakeTheDefaultRange() {
		ArcsightLoggerImpl impl = (ArcsightLoggerImpl) logger;
		// The clock time stays the same and comes back with .000 and Z added.
		assertEquals("2026-12-17T10:00:00.000Z", impl.getTimeInserverFormat("2026-12-17 10:00:00"));

		SimpleDateFormat client = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A client time keeps its clock value and gets Z, so the window is written in UTC; written
		// in the JVM's own zone, it could miss the events.
		client.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The window runs from two hours back to one minute ahead, which covers events received
		// about when the server started.
		String start = client.format(new Date(now - 2 * 3600 * 1000L));
		String end = client.format(new Date(now + 60 * 1000L));
		assertSuccess(logger.getSourceIpData("192.0.2.10", start, end, 0, null, false), 3);

		ArcsightLoggerResult past = logger.getSourceIpData("192.0.2.10", "2001-01-01 00:00:00", "2001-01-02 00:00:00", 0,
				null, false);
		// The 2001 window holds none of the events; only the message is checked here.
		assertEquals("No result found", past.getMessage());

		// an unreadable start drops the given end too: the last defaultTimeInMin minutes are searched
		assertSuccess(logger.getSourceIpData("192.0.2.10", "yesterday", "2001-01-02 00:00:00", 0, null, false), 3);
	}

	@Test
	public void bucketIterationBelowTheHitsFetchesTheNewestInPages() {
		// With pages of 2 and a limit of 3 under 5 hits, the pages give 2 + 1 rows, so the last
		// page is cut to the limit while maxRecord keeps the server's count of 5.
		ArcsightLoggerWebServiceClient.setBucketSize(2);
		try {
			ArcsightLoggerResult result = logger.getResult("", "", 0, "", null, null, 3, null, false);
			assertEquals(200, result.getId());
			assertTrue(result.getMessage(), result.getMessage().startsWith("success with less record"));
			assertEquals(5, result.getMaxRecord());
			assertEquals(Arrays.asList("200", "201", "300"), column(result, "deviceEventClassId"));
		} finally {
			// This puts back the conf value, under which the other tests get all their hits in one
			// page.
			ArcsightLoggerWebServiceClient.setBucketSize(100);
		}
	}

	@Test
	public void failuresComeBackAsId500WithTheirMessage() {
		// The password is static and every later call uses it, so the finally block restores it
		// even if the search throws.
		ArcsightLoggerWebServiceClient.setPassword("wrong");
		ArcsightLoggerResult wrongPassword;
		try {
			wrongPassword = logger.getSourceIpData("192.0.2.10", null, null, 0, null, false);
		} finally {
			ArcsightLoggerWebServiceClient.setPassword("secret");
		}
		assertEquals(500, wrongPassword.getId());
		// A refused login comes back as id 500 with this message, not as an exception.
		assertTrue(wrongPassword.getMessage(), wrongPassword.getMessage().startsWith("Not able to generate web token"));

		// The server cannot read a LIKE term and refuses the search, and the connector reports
		// that as a session failure.
		ArcsightLoggerResult refused = logger.getCustomQueryResult("sourceAddress LIKE 1",
				new ArrayList<>(Arrays.asList("name")), null, null, 0);
		assertEquals(500, refused.getId());
		assertTrue(refused.getMessage(), refused.getMessage().startsWith("Not able to create session"));

		// No event has this source. Here the id is 500 and the data is null, which the 2001 window
		// above did not check.
		ArcsightLoggerResult noHits = logger.getSourceIpData("203.0.113.99", null, null, 0, null, false);
		assertEquals(500, noHits.getId());
		assertEquals("No result found", noHits.getMessage());
		assertNull(noHits.getData());
	}

	@Test
	public void invalidInputThrows() {
		// A blank or null address, an empty second address and severity 8 all throw
		// LoggerException; severity 5 was accepted earlier.
		assertThrows(LoggerException.class, () -> logger.getSourceIpData(" ", null, null, 0, null, false));
		assertThrows(LoggerException.class, () -> logger.getDestinationIpData(null, null, null, 0, null, false));
		assertThrows(LoggerException.class, () -> logger.getIpCombinationData("192.0.2.10", "", null, null, 0, null, false));
		assertThrows(LoggerException.class,
				() -> logger.getIpComboWithSeverity("192.0.2.10", "198.51.100.20", 8, null, null, 0, null, false));
	}
}
