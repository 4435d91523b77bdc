/*
 * Stand-in for the logger server's web services, which cannot be had here; it is not the real
 * server. A small HTTPS server on localhost, written from what ArcsightLoggerWebServiceClient sends
 * and reads: it keeps the events of a file (one raw event text per line), evaluates the queries over
 * them, pages the hits and hands back the raw event text.
 *
 * Start: LoggerServer <port> <events file> <username> <password>
 */

import com.melvirel.connector.arcsightlog.parser.ArcSightCEFParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class LoggerServer {

	private static final String KEY_STORE = "stubs/localhost.p12";
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
	private static final String LOGIN_PATH = "/soap/services/LoginService/LoginService";
	private static final String SEARCH_PATH = "/server/search";

	/** Columns in reply order: name, type, and the key of the parsed raw event it comes from. */
	private static final String[][] COLUMNS = { { "_rowId", "string", null }, { "deviceReceiptTime", "long", "rt" },
			{ "deviceVendor", "string", "Device Vendor" }, { "deviceProduct", "string", "Device Product" },
			{ "deviceVersion", "string", "Device Version" }, { "deviceEventClassId", "string", "Signature ID" },
			{ "name", "string", "Name" }, { "agentSeverity", "int", "severity" },
			{ "sourceAddress", "string", "src" }, { "destinationAddress", "string", "dst" } };

	/** One term of a query, each after the first joined by "and". */
	private static final Pattern TERM = Pattern.compile(
			"\\G(?:^\\s*|\\s+and\\s+)(\\w+)\\s*(=|contains)\\s*(?:\"([^\"]*)\"|(-?\\d+))", Pattern.CASE_INSENSITIVE);

	private final String username;
	private final String password;
	private final List<Map<String, String>> events = new ArrayList<>();
	private final Map<String, String> rawEvents = new HashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<Long, List<Map<String, String>>> searches = new ConcurrentHashMap<>();
	private final ObjectMapper mapper = new ObjectMapper();

	private LoggerServer(String eventsFile, String username, String password) throws IOException {
		this.username = username;
		this.password = password;
		long readTime = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get(eventsFile), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			Map<String, String> parsed = ArcSightCEFParser.CEFToMapConverter(Collections.singletonList(line)).get(0);
			Map<String, String> event = new HashMap<>();
			for (String[] column : COLUMNS) {
				event.put(column[0], parsed.get(column[2]));
			}
			event.put("_rowId", String.valueOf(events.size() + 1));
			event.putIfAbsent("deviceReceiptTime", String.valueOf(readTime));
			events.add(event);
			rawEvents.put(event.get("_rowId"), line);
		}
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println(new StringBuilder("Stand-in logger server on https://localhost:")
				.append(server.getAddress().getPort()).toString());
	}

	/** Starts the server on localhost; port 0 takes a free port. */
	public static HttpsServer start(int port, String eventsFile, String username, String password) throws Exception {
		LoggerServer logger = new LoggerServer(eventsFile, username, password);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext(LOGIN_PATH, exchange -> logger.answer(exchange, () -> logger.login(exchange)));
		server.createContext(LOGIN_PATH + "/logout", exchange -> logger.answer(exchange, () -> logger.logout(exchange)));
		server.createContext(SEARCH_PATH, exchange -> logger.answer(exchange, () -> logger.search(logger.request(exchange))));
		server.createContext(SEARCH_PATH + "/status", exchange -> logger.answer(exchange, () -> logger.status(logger.request(exchange))));
		server.createContext(SEARCH_PATH + "/events", exchange -> logger.answer(exchange, () -> logger.events(logger.request(exchange))));
		server.createContext(SEARCH_PATH + "/raw_events", exchange -> logger.answer(exchange, () -> logger.rawEvents(logger.request(exchange))));
		server.createContext(SEARCH_PATH + "/close", exchange -> logger.answer(exchange, () -> logger.close(logger.request(exchange))));
		server.start();
		return server;
	}

	/** A request the server turns down, with its HTTP status. */
	private static class Refused extends RuntimeException {
		private final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private interface Answer {
		Object get() throws IOException;
	}

	private void answer(HttpExchange exchange, Answer answer) throws IOException {
		int status = 200;
		String body;
		try {
			Object reply = answer.get();
			body = reply instanceof String ? (String) reply : mapper.writeValueAsString(reply);
		} catch (Refused e) {
			status = e.status;
			body = e.getMessage();
		} catch (IOException e) {
			status = 400;
			body = new StringBuilder("unreadable request: ").append(e.getMessage()).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Reads the JSON body and checks its user_session_id against the live tokens. */
	private JsonNode request(HttpExchange exchange) throws IOException {
		JsonNode request = mapper.readTree(exchange.getRequestBody());
		if (request == null || !tokens.contains(request.path("user_session_id").getTextValue())) {
			throw new Refused(401, "unknown user_session_id");
		}
		return request;
	}

	private Object login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			form.put(URLDecoder.decode(keyValue[0], "UTF-8"),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		if (!username.equals(form.get("login")) || !password.equals(form.get("password"))) {
			throw new Refused(401, "wrong login or password");
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return new StringBuilder("<ns:loginResponse xmlns:ns=\"urn:logger-stand-in\"><ns:return>").append(token)
				.append("</ns:return></ns:loginResponse>").toString();
	}

	private Object logout(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		tokens.remove(query == null ? "" : query.replaceFirst("^authToken=", ""));
		return "{}";
	}

	private Object search(JsonNode request) {
		long start = parseTime(request.path("start_time").getTextValue());
		long end = parseTime(request.path("end_time").getTextValue());
		List<String[]> terms = parseQuery(request.path("query").getTextValue());
		List<Map<String, String>> hits = new ArrayList<>();
		for (Map<String, String> event : events) {
			long time = Long.parseLong(event.get("deviceReceiptTime"));
			if (time >= start && time <= end && matches(event, terms)) {
				hits.add(event);
			}
		}
		hits.sort(Comparator.comparingLong(event -> Long.parseLong(event.get("deviceReceiptTime"))));
		long sessionId = request.path("search_session_id").getLongValue();
		searches.put(sessionId, hits);
		return Collections.singletonMap("sessionId", sessionId);
	}

	private Object status(JsonNode request) {
		Map<String, Object> status = new LinkedHashMap<>();
		// Every search reports complete at once in this stub, whereas the logger runs a search in
		// the background and can report it as running until it ends.
		status.put("status", "complete");
		status.put("hit", hits(request).size());
		return status;
	}

	private Object events(JsonNode request) {
		List<Map<String, String>> hits = hits(request);
		List<String> names = new ArrayList<>();
		for (JsonNode name : request.path("fields")) {
			names.add(name.getTextValue());
		}
		if (names.isEmpty()) {
			for (String[] column : COLUMNS) {
				names.add(column[0]);
			}
		}
		List<Map<String, String>> fields = new ArrayList<>();
		for (String name : names) {
			fields.add(column(name));
		}
		int offset = Math.max(0, request.path("offset").getIntValue());
		int to = Math.min(hits.size(), offset + Math.max(0, request.path("length").getIntValue()));
		List<List<String>> results = new ArrayList<>();
		for (Map<String, String> event : hits.subList(Math.min(offset, to), to)) {
			List<String> row = new ArrayList<>();
			for (String name : names) {
				row.add(event.get(name));
			}
			results.add(row);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("fields", fields);
		reply.put("results", results);
		return reply;
	}

	private Object rawEvents(JsonNode request) {
		hits(request);
		List<String> raw = new ArrayList<>();
		for (JsonNode rowId : request.path("row_ids")) {
			if (rawEvents.containsKey(rowId.getTextValue())) {
				raw.add(rawEvents.get(rowId.getTextValue()));
			}
		}
		return raw;
	}

	private Object close(JsonNode request) {
		searches.remove(request.path("search_session_id").getLongValue());
		return "{}";
	}

	private List<Map<String, String>> hits(JsonNode request) {
		List<Map<String, String>> hits = searches.get(request.path("search_session_id").getLongValue());
		if (hits == null) {
			throw new Refused(404, "unknown search_session_id");
		}
		return hits;
	}

	private static Map<String, String> column(String name) {
		for (String[] column : COLUMNS) {
			if (column[0].equals(name)) {
				Map<String, String> field = new LinkedHashMap<>();
				field.put("name", column[0]);
				field.put("type", column[1]);
				return field;
			}
		}
		throw new Refused(400, new StringBuilder("unknown field: ").append(name).toString());
	}

	private static long parseTime(String time) {
		try {
			return OffsetDateTime.parse(time).toInstant().toEpochMilli();
		} catch (DateTimeParseException | NullPointerException e) {
			throw new Refused(400, new StringBuilder("unreadable time: ").append(time).toString());
		}
	}

	/** Each term as field, operator (lower case) and text; an empty query gives no terms. */
	private static List<String[]> parseQuery(String query) {
		// This stub reads only field = or CONTAINS terms on a quoted text or an integer, joined by
		// AND, and refuses anything else with 400. The logger's own search language also has OR,
		// NOT and pipe commands.
		List<String[]> terms = new ArrayList<>();
		String text = query == null ? "" : query.trim();
		Matcher matcher = TERM.matcher(text);
		int end = 0;
		while (end < text.length() && matcher.find()) {
			column(matcher.group(1));
			String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
			terms.add(new String[] { matcher.group(1), matcher.group(2).toLowerCase(), value });
			end = matcher.end();
		}
		if (end < text.length()) {
			throw new Refused(400, new StringBuilder("cannot read the query: ").append(query).toString());
		}
		return terms;
	}

	private static boolean matches(Map<String, String> event, List<String[]> terms) {
		for (String[] term : terms) {
			String value = event.get(term[0]);
			boolean match = value != null && ("=".equals(term[1]) ? value.equals(term[2])
					: value.toLowerCase().contains(term[2].toLowerCase()));
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}
}
