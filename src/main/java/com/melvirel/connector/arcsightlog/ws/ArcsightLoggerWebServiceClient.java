/*
 * Runs a search against a remote log-search web service over HTTPS and returns the matched events
 * as a list of field-name-to-value maps, wrapped in an ArcsightLoggerResult. getLogResult drives a
 * fixed sequence: a form-posted login whose XML reply yields a token, a JSON search request under
 * a session id chosen by the client, status polling until the search completes, paged event
 * retrieval, optional raw CEF retrieval by row id, then session close and logout. All endpoints,
 * credentials and the page size live in static fields set through the setters. They are shared by
 * every caller and must be configured before a search. Failures are not thrown; they are recorded
 * as id 500 and a message on the result object passed down the chain.
 */
package com.melvirel.connector.arcsightlog.ws;

import com.melvirel.connector.arcsightlog.model.ArcResultField;
import com.melvirel.connector.arcsightlog.model.ArcsightLoggerResult;
import com.melvirel.connector.arcsightlog.parser.ArcSightCEFParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ArcsightLoggerWebServiceClient {

	private static final Logger log = LoggerFactory.getLogger(ArcsightLoggerWebServiceClient.class);
	/**
	 * These fields are written only by the setters and read at call time by every request built
	 * here, so changing one affects searches running on other threads.
	 */
	private static String rawEventPath;
	private static String serverUrl;
	private static String loginPath;
	private static String searchPath;
	private static String searchStatus;
	private static String eventRetrivalPath;
	private static String logoutPath;
	private static String closePath;
	private static String username;
	private static String password;
	private static List<String> fieldArguments;
	/**
	 * Number of records asked for per retrieval request and also the step between page offsets;
	 * getResultJsonArray needs it above zero, since at zero the offset never advances.
	 */
	private static int bucketSize;

	/**
	 * On success the result has id 200, the row data and the total hit count; otherwise id 500 and
	 * a message with a stage prefix followed by any text an earlier stage stored. Each stage runs
	 * only if the one before succeeded: a non-empty token, a session id above zero, a hit count
	 * above zero, and at least one fetched page.
	 */
	public static ArcsightLoggerResult getLogResult(String searchQuery, String startTime, String endTime, int maxRecordFetchSize, Map<String, Object> otherVariable, boolean isRaw) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start("timer");
		ArcsightLoggerResult arcsightLoggerResult = new ArcsightLoggerResult();

		List<Map<String, String>> arcsightLoggerData = null;
		String token = getLoginToken(arcsightLoggerResult);
		if (token != null && !token.isEmpty()) {
			// callSearchQuery returns 0 when the search reply does not confirm the session, which
			// the check below treats as failure.
			long sessionId = callSearchQuery(token, searchQuery, startTime, endTime, arcsightLoggerResult);
			if (sessionId > 0) {
				// hitCount is -1 when polling never saw the search complete, and 0 when it
				// completed with no hits.
				int hitCount = getSearchResultCount(token, sessionId, arcsightLoggerResult);
				log.info("Total record found : {}", hitCount);
				if (hitCount > 0) {
					ArrayList<String> eventResultArray = getResultJsonArray(token, sessionId, hitCount, maxRecordFetchSize, otherVariable, arcsightLoggerResult);
					if (eventResultArray != null && eventResultArray.size() > 0) {
						// With isRaw the row-id columns are kept so they can be read back below;
						// otherwise they are dropped from each row.
						arcsightLoggerData = getMapResultsArray(eventResultArray, isRaw);

						if (isRaw) {
							List<String> rowIds = new ArrayList<>();

							for (Map<String, String> tempMap : arcsightLoggerData) {
								// A row whose map lacks "_rowId" adds null to the id list.
								rowIds.add(tempMap.get("_rowId"));
							}
							// The parsed rows are replaced wholesale by the CEF-parsed raw events
							// for those ids, so the keys come from the raw event text rather than
							// the search columns.
							arcsightLoggerData = getRawData(rowIds, sessionId, token, arcsightLoggerResult);
						}

						if (arcsightLoggerData != null && !arcsightLoggerData.isEmpty()) {
							arcsightLoggerResult.setId(200);
							// Fewer rows than hits occurs when maxRecordFetchSize limits the
							// fetch; for example, 250 hits with a limit of 100 gives fewer than
							// 250 rows and this message.
							if (arcsightLoggerData.size() < hitCount) {
								arcsightLoggerResult.setMessage(new StringBuilder().append("success with less record total record:").append(hitCount).append(" retrived record").append(arcsightLoggerData.size()).toString());
							} else {
								arcsightLoggerResult.setMessage(new StringBuilder().append("success:").append(hitCount).append(" retrived record").append(arcsightLoggerData.size()).toString());
							}
							arcsightLoggerResult.setData(arcsightLoggerData);
							arcsightLoggerResult.setMaxRecord(hitCount);
						} else {
							arcsightLoggerResult.setId(500);
							// The appended text is whatever message an earlier stage stored, such
							// as the exception text of a failed request.
							arcsightLoggerResult.setMessage(new StringBuilder().append("Not able to retrive data from server : ").append(arcsightLoggerResult.getMessage()).toString());
						}
					} else {
						arcsightLoggerResult.setId(500);
						arcsightLoggerResult.setMessage(new StringBuilder().append("Not able to retrive data from server : ").append(arcsightLoggerResult.getMessage()).toString());
					}
					// closeSession gets no result object, so a failed close leaves the outcome set
					// above unchanged.
					closeSession(token, sessionId);
					stopWatch.stop();
					log.info("Total time taken (ms) {} ", stopWatch.getTotalTimeMillis());
				} else {
					// -1 comes from getSearchResultCount when no poll reported a complete status.
					if (hitCount == -1) {
						arcsightLoggerResult.setId(500);
						arcsightLoggerResult.setMessage("Query time out");
						log.info("No result found");
					} else {
						arcsightLoggerResult.setId(500);
						arcsightLoggerResult.setMessage("No result found");
						log.info("No result found");

					}
				}
			} else {
				arcsightLoggerResult.setId(500);
				arcsightLoggerResult.setMessage(new StringBuilder().append("Not able to create session :").append(arcsightLoggerResult.getMessage()).toString());
				log.info("Not able to create session");
			}
			// Logout is a GET on logoutPath with the token appended. It is sent whenever a token
			// was obtained, whatever happened to the search, and its reply and any failure are
			// ignored.
			getJsonResult(token, sessionId, "", new StringBuilder().append(logoutPath).append(token).toString(), null);
		} else {
			arcsightLoggerResult.setId(500);
			arcsightLoggerResult.setMessage(new StringBuilder().append("Not able to generate web token :").append(arcsightLoggerResult.getMessage()).toString());
		}
		return arcsightLoggerResult;
	}

	/**
	 * Posts login and password as a URL-encoded form to serverUrl plus loginPath and returns the
	 * token from the XML reply, or "". On an I/O failure the result is marked 500, and the
	 * still-empty buffer is handed to getTokenFromXML, whose parse error is logged and yields "".
	 */
	private static String getLoginToken(ArcsightLoggerResult arcsightLoggerResult) {
		StringBuilder responseXML = new StringBuilder();
		try {
			// prepare and set username and pass
			String tempServerUrl = new StringBuilder().append(serverUrl).append(loginPath).toString();
			log.info("Server location : {}", tempServerUrl);
			URL url = new URL(tempServerUrl);
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("login", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
			httpsCon.setRequestMethod("POST");
			httpsCon.setDoOutput(true);
			httpsCon.setDoInput(true);
			// The body is written after connect; getInputStream then completes the POST and reads
			// the reply, throwing IOException on an HTTP error status.
			httpsCon.connect();
			OutputStream post = httpsCon.getOutputStream();
			entity.writeTo(post);
			post.flush();
			InputStream is = httpsCon.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = "";
			// Line breaks are dropped as the lines are joined into one string.
			while ((line = br.readLine()) != null) {
				responseXML.append(line);
			}
			// The xml response
			log.debug(new StringBuilder().append("The xml response : {}").append(responseXML.toString()).toString());
		} catch (IOException e) {
			log.error("Error occured : {}", e);
			arcsightLoggerResult.setId(500);
			arcsightLoggerResult.setMessage(new StringBuilder().append("Not able to generate web token :").append(e.getMessage()).toString());
		}

		return getTokenFromXML(responseXML);
	}

	/**
	 * Parses the reply with doctype declarations rejected and returns the text of a "return"
	 * element in any namespace. With several matches the last one wins; with none, or on a parse
	 * error, the result is "".
	 */
	private static String getTokenFromXML(StringBuilder responseXML) {
		String token = "";
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		try {
			// process XML securely, avoid XML External Entities (XXE)
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(responseXML.toString().getBytes()));

			doc.getDocumentElement().normalize();

			log.debug(new StringBuilder().append("Root element : {} ").append(doc.getDocumentElement().getNodeName()).toString());

			NodeList nList = doc.getElementsByTagNameNS("*", "return");

			for (int temp = 0; temp < nList.getLength(); temp++) {

				Node nNode = nList.item(temp);

				// The token is the value of the element's first child node, that is, its leading
				// text.
				token = nNode.getFirstChild().getNodeValue();
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			log.error("Error occured {}", e);
		}
		// Only whether a token arrived is logged, never the token itself.
		log.info("Login token received : {}", !token.isEmpty());
		return token;
	}

	/**
	 * Turns each page's JSON into row maps. Pages that are null, empty or lack either "fields" or
	 * "results" are skipped. For every other page the name list and the row block are appended in
	 * the same step, so index j in fieldsArray always describes block j in tempDataArray.
	 */
	private static List<Map<String, String>> getMapResultsArray(ArrayList<String> eventResultArray, boolean keepRowId) {

		ArrayList<ArrayList<ArrayList<String>>> tempDataArray = new ArrayList<>();
		List<List<String>> fieldsArray = new ArrayList<>();
		List<String> fields = null;

		for (String tempResult : eventResultArray) {
			if (tempResult != null && !tempResult.isEmpty()) {
				// to fetch map
				JsonFactory factory = new JsonFactory();
				ObjectMapper mapper = new ObjectMapper(factory);
				JsonNode rootNode = null;
				try {
					rootNode = mapper.readTree(tempResult);
				} catch (IOException e1) {
					log.error("Error while parsing the fields {}", e1);
				}

				Map<String, JsonNode> jsondata = new HashMap<>();
				Iterator<Map.Entry<String, JsonNode>> fieldsIterator = rootNode.getFields();
				while (fieldsIterator.hasNext()) {
					Map.Entry<String, JsonNode> field = fieldsIterator.next();
					jsondata.put(field.getKey(), field.getValue());
				}
				JsonNode fieldNode = jsondata.get("fields");
				JsonNode resultNode = jsondata.get("results");
				if (fieldNode != null && resultNode != null) {
					fieldsArray.add(getFieldNames(fieldNode));
					getValueArray(tempDataArray, resultNode);
				}
			}
		}
		// convert data array to list
		ArrayList<Map<String, String>> finalDataArray = new ArrayList<>();
		// Example: a page with fields named a and b and results [[1,2],[3,4]] yields the maps
		// {a=1, b=2} and {a=3, b=4}.
		for (int j = 0; j < tempDataArray.size(); j++) {
			ArrayList<ArrayList<String>> temp = tempDataArray.get(j);
			fields = fieldsArray.get(j);
			for (int l = 0; l < temp.size(); l++) {
				Map<String, String> finaldata = new HashMap<>();
				List<String> coreDataArray = temp.get(l);
				// Values are matched to field names by position. Columns whose name contains
				// "_ROWID", in any case, are left out of the row map unless keepRowId asks for
				// them, as the raw branch does to fetch the events by row id. A column whose
				// description did not map has no name, and its value goes under a null key.
				for (int k = 0; k < coreDataArray.size(); k++) {
					if (keepRowId || fields.get(k) == null || !fields.get(k).toUpperCase().contains("_ROWID")) {
						finaldata.put(fields.get(k), coreDataArray.get(k));
					}
				}
				finalDataArray.add(finaldata);
			}
		}

		return finalDataArray;
	}

	/**
	 * Appends one block per page. Each block is a list of rows, and each row holds the text of its
	 * JSON elements in order, so positions match the field list of the same page.
	 */
	private static void getValueArray(ArrayList<ArrayList<ArrayList<String>>> tempDataArray, JsonNode resultNode) {
		ArrayList<ArrayList<String>> tempArray = new ArrayList<ArrayList<String>>();
		Iterator<JsonNode> rowIterator = resultNode.getElements();
		while (rowIterator.hasNext()) {
			ArrayList<String> rowValues = new ArrayList<>();
			JsonNode arr = rowIterator.next();
			for (JsonNode objNode : arr) {
				rowValues.add(objNode.getValueAsText());
			}
			tempArray.add(rowValues);
		}
		tempDataArray.add(tempArray);

	}

	/**
	 * Reduces the field descriptions to their names in the same order, keeping null for a
	 * description that failed to map so later positions do not shift.
	 */
	private static List<String> getFieldNames(JsonNode fieldNode) {
		List<String> fields = new ArrayList<>();
		List<ArcResultField> fieldArray = getCompleteFieldsData(fieldNode);
		for (ArcResultField field : fieldArray) {
			fields.add(field != null ? field.getName() : null);
		}
		return fields;
	}

	/**
	 * Each element of "fields" is mapped to ArcResultField. An element that fails to map is added
	 * as null, so positions stay aligned with the row values.
	 */
	private static List<ArcResultField> getCompleteFieldsData(JsonNode fieldNode) {
		List<ArcResultField> list = new ArrayList<>();

		Iterator<JsonNode> node = fieldNode.getElements();

		while (node.hasNext()) {
			JsonNode fieldarr = node.next();
			ArcResultField jsonFieldData = null;
			ObjectMapper objectMapper = new ObjectMapper();

			try {
				jsonFieldData = objectMapper.readValue(fieldarr, ArcResultField.class);
			} catch (IOException e) {
				log.error("Error occured : {}", e);
			}
			list.add(jsonFieldData);
		}
		return list;
	}

	/**
	 * Builds one JSON request per page, then posts them in order to eventRetrivalPath and returns
	 * the replies in the same order. A failed request adds "" and marks the result 500 without
	 * stopping the later pages.
	 */
	private static ArrayList<String> getResultJsonArray(String token, long sessionId, int hitCount, int maxRecordFetchSize, Map<String, Object> map, ArcsightLoggerResult arcsightLoggerResult) {
		ArrayList<String> eventQueryArray = new ArrayList<String>();
		String eventquery = "";
		int offset = 0;

		// When a nonzero limit is below the hit count, retrieval starts at the tail, so only the
		// last maxRecordFetchSize records are requested; a limit of 0 means all hits.
		if (maxRecordFetchSize != 0 && maxRecordFetchSize < hitCount) {
			offset = hitCount - maxRecordFetchSize;
		}
		// Example: hitCount 250, limit 100 and bucketSize 40 give offset 150 and pages at 150, 190
		// and 230, each asking for 40, so the last one asks past the 250th record.
		for (int offsetTemp = offset; offsetTemp < hitCount; offsetTemp += bucketSize) {
			ObjectMapper obj = new ObjectMapper();
			Map<String, Object> maptest = new HashMap<String, Object>();
			maptest.put("search_session_id", sessionId);
			maptest.put("user_session_id", token);
			maptest.put("length", bucketSize);
			maptest.put("offset", offsetTemp);
			// A column list is sent only when otherVariable holds a non-empty "Fields" list whose
			// first entry is not ""; otherwise the request has no "fields" key.
			if (map != null && map.get("Fields") != null && ((List<String>) map.get("Fields")).size() > 0 && !((List<String>) map.get("Fields")).get(0).equals("")) {
				maptest.put("fields", map.get("Fields"));
			}
			try {
				eventquery = obj.writeValueAsString(maptest);
			} catch (IOException e) {
				log.error("Error occured : {}", e);
			}
			log.debug(eventquery);
			eventQueryArray.add(eventquery);
		}
		ArrayList<String> eventResultArray = new ArrayList<String>();
		for (String pageQuery : eventQueryArray) {
			String searchResult = getJsonResult(token, sessionId, pageQuery, eventRetrivalPath, arcsightLoggerResult);
			eventResultArray.add(searchResult);
		}
		return eventResultArray;
	}

	/**
	 * Posts the session pair to closePath; no result object is passed, so a failure there is only
	 * logged.
	 */
	private static String closeSession(String token, long sessionId) {
		ObjectMapper obj = new ObjectMapper();
		Map<String, Object> maptest = new HashMap<String, Object>();
		maptest.put("search_session_id", sessionId);
		maptest.put("user_session_id", token);
		String eventquery = "";
		try {
			eventquery = obj.writeValueAsString(maptest);
		} catch (IOException e) {
			log.error("Error occured : {}", e);
		}
		return getJsonResult(token, sessionId, eventquery, closePath, null);
	}

	/**
	 * Polls the search status once a second and returns the latest "hit" value if a "complete"
	 * status was seen, else -1. The poll budget starts at 3, and each "starting" or "running"
	 * reply raises it by one, up to 20, so a running search is polled at most 20 times. Any other
	 * status leaves the budget as it is, so polling ends once the budget runs out.
	 */
	private static int getSearchResultCount(String token, long sessionId, ArcsightLoggerResult arcsightLoggerResult) {
		// to get search result count
		int i = 0;
		int hitCount = 0;
		int maxcount = 3;
		boolean isComplete = false;
		try {
			for (; i < maxcount; i++) {
				String status = new StringBuilder().append("{\"search_session_id\" :").append(sessionId).append(",\"user_session_id\" : \"").append(token).append("\"}").toString();
				String currentstatus = getJsonResult(token, sessionId, status, searchStatus, arcsightLoggerResult);
				log.info(currentstatus);
				ObjectMapper mapper = new ObjectMapper();

				JsonNode statusNode = mapper.readTree(currentstatus);
				// check status running or not
				String statustext = statusNode.get("status").getTextValue();
				if ("starting".equalsIgnoreCase(statustext) || "running".equalsIgnoreCase(statustext)) {
					if (maxcount < 20) {
						maxcount++;
					}
				} else {
					if ("complete".equalsIgnoreCase(statustext)) {
						isComplete = true;
					}
				}
				// hit is read on every poll, but a search still unfinished when the budget ends
				// still yields -1 below, whatever count it last reported.
				hitCount = statusNode.get("hit").getIntValue();
				// The one-second wait also follows the poll that saw complete, before the loop
				// exits.
				Thread.sleep(1000);
				if (isComplete) {
					// Setting i to 20 ends the loop because maxcount never goes above 20.
					i = 20; // to break loop
				}
			}
		} catch (IOException | InterruptedException e) {
			// A status reply that cannot be parsed as JSON, or an interrupted sleep, lands here
			// and leaves isComplete false.
			log.error("Error occured : {}", e);
		}
		if (!isComplete) {
			hitCount = -1;
		}
		return hitCount;
	}

	/**
	 * Starts the search under a session id taken from the current time in milliseconds and returns
	 * that id. It returns 0 when the reply text lacks "sessionId", which includes the empty reply
	 * of a failed request.
	 */
	private static long callSearchQuery(String token, String searchQuery, String startTime, String endTime, ArcsightLoggerResult arcsightLoggerResult) {
		long sessionId = System.currentTimeMillis();
		String searchRequest = "";
		ObjectMapper obj = new ObjectMapper();
		Map<String, Object> maptest = new HashMap<String, Object>();
		maptest.put("search_session_id", sessionId);
		maptest.put("user_session_id", token);
		if (startTime != null && endTime != null && !startTime.isEmpty() && !endTime.isEmpty()) {
			maptest.put("start_time", startTime);
			maptest.put("end_time", endTime);
		}
		maptest.put("query", searchQuery);
		maptest.put("local_search", true);
		// These puts replace the conditional ones above, so start_time and end_time are always in
		// the request, null when not given.
		maptest.put("start_time", startTime);
		maptest.put("end_time", endTime);
		try {
			searchRequest = obj.writeValueAsString(maptest);
		} catch (IOException e) {
			log.error("error occured : {}", e);
		}
		log.info("Search query : {}", searchRequest);

		String searchReply = getJsonResult(token, sessionId, searchRequest, searchPath, arcsightLoggerResult);
		if (searchReply != null && !searchReply.contains("sessionId")) {
			sessionId = 0;
		}
		return sessionId;
	}

	/**
	 * Sends one request and returns the body, or "" on any failure; the failure is also written to
	 * the result when one is given. An empty query means a GET on serverUrl with path appended as
	 * plain text, which lets callers put a token inside the path. Otherwise the query is POSTed as
	 * the body to serverUrl, with path added as a path segment.
	 */
	private static String getJsonResult(String token, long sessionId, String query, String path, ArcsightLoggerResult arcsightLoggerResult) {

		String localServerUrl = serverUrl;
		if (query.isEmpty()) {
			localServerUrl = new StringBuilder().append(localServerUrl).append(path).toString();
		}
		WebClient restfulWebClient = WebClient.create(localServerUrl);

		restfulWebClient.accept(MediaType.APPLICATION_JSON_TYPE);
		restfulWebClient.accept("application/xml");
		restfulWebClient.accept("*/*");
		if (!query.isEmpty()) {
			restfulWebClient.path(path);
		}

		// Configuring Trust
		HTTPConduit conduit = WebClient.getConfig(restfulWebClient).getHttpConduit();

		// Reuses any TLS settings already on the conduit and otherwise attaches a default set, so
		// the conduit always has TLS parameters before the request.
		TLSClientParameters params = conduit.getTlsClientParameters();
		if (params == null) {
			params = new TLSClientParameters();
			conduit.setTlsClientParameters(params);
		}

		String restResponse = "";
		try {
			if (query.isEmpty()) {
				restResponse = restfulWebClient.get(String.class);
			} else {
				restResponse = restfulWebClient.post(query, String.class);
			}
		} catch (Exception e) {
			log.error("Error while reading respnse", e.getMessage());
			if (arcsightLoggerResult != null) {
				arcsightLoggerResult.setId(500);
				arcsightLoggerResult.setMessage(e.getMessage());
			}
		}
		return restResponse;
	}

	/**
	 * Posts the collected row ids with the session pair to rawEventPath and parses the returned
	 * CEF strings into maps with ArcSightCEFParser.
	 */
	private static List<Map<String, String>> getRawData(List<String> rowIds, long sessionId, String token, ArcsightLoggerResult arcsightLoggerResult) {
		ObjectMapper obj = new ObjectMapper();
		Map<String, Object> maptest = new HashMap<String, Object>();
		maptest.put("search_session_id", sessionId);
		maptest.put("user_session_id", token);
		maptest.put("row_ids", rowIds);
		String rawResultQuery = "";

		try {
			rawResultQuery = obj.writeValueAsString(maptest);
		} catch (IOException e) {
			log.error("error occured : {}", e);
		}
		log.info("Search query : {}", rawResultQuery);

		String rawEventData = getJsonResult(token, sessionId, rawResultQuery, rawEventPath, arcsightLoggerResult);
		List<String> rawEventList = getListFromRawData(rawEventData);
		return ArcSightCEFParser.CEFToMapConverter(rawEventList);
	}

	/**
	 * Expects a JSON array of strings and returns them in order; elements that are not strings add
	 * null. A reply that is not an array yields an empty list, and so does a parse error, which is
	 * logged.
	 */
	private static List<String> getListFromRawData(String rawData) {
		ObjectMapper objectMapper = new ObjectMapper();
		List<String> rawDataList = new ArrayList<>();
		try {
			JsonNode rootNode = objectMapper.readTree(rawData);
			if (rootNode.isArray()) {
				Iterator<JsonNode> rootItr = rootNode.iterator();
				while (rootItr.hasNext()) {
					JsonNode dataNode = rootItr.next();
					rawDataList.add(dataNode.getTextValue());
				}
			}
		} catch (IOException e) {
			log.error("Error while reading Node", e);
		}
		return rawDataList;
	}

	/**
	 * Runs the same login, search and fetch sequence as getLogResult, but returns only the field
	 * descriptions. These come from the last page that came back, or null when none did.
	 */
	public static List<ArcResultField> getFieldNames(String searchQuery, String startTime, String endTime, int maxRecordFetchSize, Map<String, Object> otherVariable, boolean isRaw) {
		ArrayList<String> eventResultArray = null;
		List<ArcResultField> fields = null;
		ArcsightLoggerResult arcsightLoggerResult = new ArcsightLoggerResult();
		// Unlike getLogResult, this result object is never returned, so a failed stage shows only
		// as a null return.
		String token = getLoginToken(arcsightLoggerResult);
		if (token != null && !token.isEmpty()) {
			long sessionId = callSearchQuery(token, searchQuery, startTime, endTime, arcsightLoggerResult);
			if (sessionId > 0) {
				int hitCount = getSearchResultCount(token, sessionId, arcsightLoggerResult);
				log.info("Total record found : {}", hitCount);
				if (hitCount > 0) {
					eventResultArray = getResultJsonArray(token, sessionId, hitCount, maxRecordFetchSize, otherVariable, arcsightLoggerResult);

				}
			}
			closeSession(token, sessionId);
			// Close and logout come before the pages are parsed, since parsing needs only the
			// reply strings already fetched.
			getJsonResult(token, sessionId, "", new StringBuilder().append(logoutPath).append(token).toString(), null);

			if (eventResultArray != null) {
				for (String tempResult : eventResultArray) {
					// to fetch map
					JsonFactory factory = new JsonFactory();
					ObjectMapper mapper = new ObjectMapper(factory);
					JsonNode rootNode = null;
					try {
						rootNode = mapper.readTree(tempResult);
					} catch (IOException e1) {
						log.error("Error while parsing the fields {}", e1);
					}
					// A page whose request failed comes back empty and is skipped.
					if (rootNode == null) {
						continue;
					}

					Map<String, JsonNode> jsondata = new HashMap<>();
					Iterator<Map.Entry<String, JsonNode>> fieldsIterator = rootNode.getFields();
					while (fieldsIterator.hasNext()) {
						Map.Entry<String, JsonNode> field = fieldsIterator.next();
						jsondata.put(field.getKey(), field.getValue());
					}
					JsonNode fieldNode = jsondata.get("fields");
					// Each parsed page overwrites fields, which is why the last page that parsed
					// decides the returned descriptions.
					fields = getCompleteFieldsData(fieldNode);
				}
			}
		}
		return fields;
	}

	/**
	 * @param rawEventPath
	 *            the rawEventPath to set
	 */
	public static void setRawEventPath(String rawEventPath) {
		// Used only when isRaw asks for raw events.
		ArcsightLoggerWebServiceClient.rawEventPath = rawEventPath;
	}

	/**
	 * @return the rawEventPath
	 */
	public static String getRawEventPath() {
		return rawEventPath;
	}

	/**
	 * @param serverUrl
	 *            the web service end point Url to set
	 */
	public static void setServerUrl(String serverUrl) {
		// Login and GET URLs append their path to this value as plain text, so the slash between
		// them must come from one side or the other.
		ArcsightLoggerWebServiceClient.serverUrl = serverUrl;
	}

	/**
	 * @return Web service:End point : the Url
	 */
	public static String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @param loginPath
	 *            the loginPath to set
	 */
	public static void setLoginPath(String loginPath) {
		// Appended to serverUrl for the form-posted login, which uses HttpsURLConnection instead
		// of the WebClient used for the other requests.
		ArcsightLoggerWebServiceClient.loginPath = loginPath;
	}

	/**
	 * @return the loginPath
	 */
	public static String getLoginPath() {
		return loginPath;
	}

	/**
	 * @return the searchPath
	 */
	public static String getSearchPath() {
		return searchPath;
	}

	/**
	 * @param searchPath
	 *            the searchPath to set
	 */
	public static void setSearchPath(String searchPath) {
		// Receives the initial search request from callSearchQuery.
		ArcsightLoggerWebServiceClient.searchPath = searchPath;
	}

	/**
	 * @return the searchStatus
	 */
	public static String getSearchStatus() {
		return searchStatus;
	}

	/**
	 * @param searchStatus
	 *            the searchStatus to set
	 */
	public static void setSearchStatus(String searchStatus) {
		// Polled by getSearchResultCount with the session pair as a JSON body.
		ArcsightLoggerWebServiceClient.searchStatus = searchStatus;
	}

	/**
	 * @return the eventRetrivalPath
	 */
	public static String getEventRetrivalPath() {
		return eventRetrivalPath;
	}

	/**
	 * @param eventRetrivalPath
	 *            the eventRetrivalPath to set
	 */
	public static void setEventRetrivalPath(String eventRetrivalPath) {
		// Target of each page request built by getResultJsonArray.
		ArcsightLoggerWebServiceClient.eventRetrivalPath = eventRetrivalPath;
	}

	/**
	 * @return the logoutPath
	 */
	public static String getLogoutPath() {
		return logoutPath;
	}

	/**
	 * @param logoutPath
	 *            the logoutPath to set
	 */
	public static void setLogoutPath(String logoutPath) {
		// getLogResult and getFieldNames append the token directly after this path to form the
		// logout URL.
		ArcsightLoggerWebServiceClient.logoutPath = logoutPath;
	}

	/**
	 * @param closePath
	 *            : the closePath to set
	 */
	public static void setClosePath(String closePath) {
		// Target of the session-close request that follows event retrieval.
		ArcsightLoggerWebServiceClient.closePath = closePath;
	}

	/**
	 * @return closePath : the closePath
	 */
	public static String getClosePath() {
		return closePath;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public static void setUsername(String username) {
		// Sent as the form field "login" at each login.
		ArcsightLoggerWebServiceClient.username = username;
	}

	/**
	 * @return the username
	 */
	public static String getUsername() {
		return username;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public static void setPassword(String password) {
		// Sent as the form field "password" at each login.
		ArcsightLoggerWebServiceClient.password = password;
	}

	/**
	 * @return the password
	 */
	public static String getPassword() {
		return password;
	}

	/**
	 * @return the fieldArguments
	 */
	public static List<String> getFieldArguments() {
		return fieldArguments;
	}

	/**
	 * @param fieldArguments
	 *            the fieldArguments to set
	 */
	public static void setFieldArguments(List<String> fieldArguments) {
		ArcsightLoggerWebServiceClient.fieldArguments = fieldArguments;
	}

	/**
	 * @param bucketSize
	 *            the bucketSize to set
	 */
	public static void setBucketSize(int bucketSize) {
		// Must be positive before a search, since it is both each page's length and the offset
		// step.
		ArcsightLoggerWebServiceClient.bucketSize = bucketSize;
	}

	/**
	 * @return the bucketSize
	 */
	public static int getBucketSize() {
		return bucketSize;
	}
}
