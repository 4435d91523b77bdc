/*
 * Builds search queries for a log store and runs them through the static methods of
 * ArcsightLoggerWebServiceClient. Each public query method checks its inputs and then delegates to
 * getResult. getResult takes a caller-supplied query from the "Query" entry of otherVariable or
 * builds one with createSearchQuery. It converts both times from the client date pattern to the
 * server pattern and falls back to a recent window when either time is missing or unparseable. The
 * date patterns, default window length and field holder are static, set through the static setters
 * and shared by every instance, so the patterns must be set before any query runs.
 */
package com.melvirel.connector.arcsightlog.implementation;

import com.melvirel.connector.arcsightlog.exception.LoggerException;
import com.melvirel.connector.arcsightlog.model.ArcResultField;
import com.melvirel.connector.arcsightlog.model.ArcsightFieldSingleton;
import com.melvirel.connector.arcsightlog.model.ArcsightLogger;
import com.melvirel.connector.arcsightlog.model.ArcsightLoggerResult;
import com.melvirel.connector.arcsightlog.ws.ArcsightLoggerWebServiceClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArcsightLoggerImpl implements ArcsightLogger {

	private static final Logger log = LoggerFactory.getLogger(ArcsightLoggerImpl.class);
	private ArcsightLoggerWebServiceClient dataClient;
	/**
	 * Length in minutes of the fallback window that ends now; if left at 0, the fallback start and
	 * end are both the current time.
	 */
	private static int defaultTimeInMin;
	private static String serverDateFormat;
	private static String clientDateFormat;
	private static ArcsightFieldSingleton arcsightFields;

	@Override
	public ArcsightLoggerResult getSourceIpData(String sourceIp, String startTime, String endTime, int bucketIteration,
			Map<String, Object> otherVariable, boolean isRaw) {

		// isBlank rejects null, empty and whitespace-only IPs before any query is built.
		if (StringUtils.isBlank(sourceIp)) {
			throw new LoggerException(new StringBuilder("Source ip is invalid :").append(sourceIp).toString());
		}
		// Empty destination, empty threat name and severity 0 leave only the sourceAddress clause
		// in the generated query.
		return getResult(sourceIp, "", 0, "", startTime, endTime, bucketIteration, otherVariable, isRaw);

	}

	@Override
	public ArcsightLoggerResult getDestinationIpData(String destinationIp, String startTime, String endTime,
			int bucketIteration, Map<String, Object> otherVariable, boolean isRaw) {

		if (StringUtils.isBlank(destinationIp)) {
			throw new LoggerException(new StringBuilder("destination ip is invalid :").append(destinationIp).toString());
		}
		// Only the destinationAddress clause ends up in the generated query, since the other
		// filters are empty or 0.
		return getResult("", destinationIp, 0, "", startTime, endTime, bucketIteration, otherVariable, isRaw);

	}

	@Override
	public ArcsightLoggerResult getIpCombinationData(String sourceIp, String destinationIp, String startTime,
			String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw) {

		if (StringUtils.isBlank(destinationIp) || StringUtils.isBlank(sourceIp)) {
			throw new LoggerException(new StringBuilder("source or destination ip is invalid source ip :")
					.append(sourceIp).append(" destination ip:").append(destinationIp).toString());
		}
		return getResult(sourceIp, destinationIp, 0, "", startTime, endTime, bucketIteration, otherVariable, isRaw);
	}

	@Override
	public ArcsightLoggerResult getIpComboWithSeverity(String sourceIp, String destinationIp, int severity,
			String startTime, String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw) {
		if (StringUtils.isBlank(destinationIp) || StringUtils.isBlank(sourceIp)) {
			throw new LoggerException(new StringBuilder("source or destination ip is invalid source ip :")
					.append(sourceIp).append(" destination ip:").append(destinationIp).toString());
		}

		// Only the upper bound is checked; a severity of 0 or below passes and simply adds no
		// agentSeverity clause.
		if (severity > 7) {
			throw new LoggerException(
					new StringBuilder("Severity cannot be greater than 7  severity:").append(severity).toString());
		}

		return getResult(sourceIp, destinationIp, severity, "", startTime, endTime, bucketIteration, otherVariable,
				isRaw);

	}

	@Override
	public ArcsightLoggerResult getCustomQueryResult(String customQuery, List<String> outputFieldsName,
			String startTime, String endTime, int bucketIteration) {
		// The custom query travels in the "Query" entry, which makes getResult skip query
		// building, and the output field list travels in "Fields"; raw mode is always off here.
		Map<String, Object> map = new HashMap<>();
		map.put("Query", customQuery);
		map.put("Fields", outputFieldsName);

		return getResult("", "", 0, "", startTime, endTime, bucketIteration, map, false);
	}

	@Override
	public ArcsightLoggerResult getResult(String sourceIp, String destinationIp, int severity, String threatName,
			String startTime, String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw) {
		String searchQuery = "";
		// A non-null "Query" entry wins over every filter argument, so sourceIp, destinationIp,
		// severity and threatName are ignored in that case.
		if (otherVariable != null && otherVariable.get("Query") != null) {
			searchQuery = (String) otherVariable.get("Query");
		} else {
			searchQuery = createSearchQuery(sourceIp, destinationIp, threatName, severity);
		}
		log.info("The search query is : {} ", searchQuery);
		startTime = getTimeInserverFormat(startTime);
		endTime = getTimeInserverFormat(endTime);

		// If either time is missing or failed to parse, both are replaced, giving the window from
		// defaultTimeInMin minutes ago to now; for example, 60 gives the last hour.
		if (startTime == null || endTime == null || startTime.isEmpty() || endTime.isEmpty()) {
			startTime = getCurrentDateInServerFormat(defaultTimeInMin);
			endTime = getCurrentDateInServerFormat(0);
		}

		// otherVariable is passed along unchanged, including any "Query" and "Fields" entries.
		return ArcsightLoggerWebServiceClient.getLogResult(searchQuery, startTime, endTime, bucketIteration,
				otherVariable, isRaw);
	}

	private static String createSearchQuery(String sourceIp, String destinationIp, String threatName, int severity) {

		StringBuilder tempQuery = new StringBuilder();

		if (sourceIp != null && !sourceIp.isEmpty()) {
			appendAnd(tempQuery);
			tempQuery.append(new StringBuilder("sourceAddress = \"").append(sourceIp).append("\"").toString());
		}
		if (destinationIp != null && !destinationIp.isEmpty()) {
			appendAnd(tempQuery);
			tempQuery.append(new StringBuilder("destinationAddress = \"").append(destinationIp).append("\"").toString());
		}
		if (threatName != null && !threatName.isEmpty()) {
			appendAnd(tempQuery);
			tempQuery.append(new StringBuilder("name CONTAINS \"").append(threatName).append("\"").toString());
		}
		if (severity > 0) {
			appendAnd(tempQuery);
			tempQuery.append(new StringBuilder("agentSeverity = ").append(severity).toString());
		}

		return tempQuery.toString();
	}

	/**
	 * Adds the separator only once a clause is already present, so the query never starts with "
	 * and ".
	 */
	private static void appendAnd(StringBuilder tempQuery) {
		if (tempQuery.length() > 0) {
			tempQuery.append(" and ");
		}
	}

	/**
	 * Parses with the client pattern and formats with the server pattern, both in UTC, so the
	 * instant is not shifted. Unparseable input is logged and also yields an empty string. The
	 * formatters are built on each call, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	public String getTimeInserverFormat(String date) {

		DateFormat clientFormat = new SimpleDateFormat(clientDateFormat);
		clientFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DateFormat serverFormat = new SimpleDateFormat(serverDateFormat);
		serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		String dateInServerFormat = "";
		// a missing date yields an empty result so the caller falls back to the default range
		if (date == null) {
			return dateInServerFormat;
		}
		try {
			Date clientDate = clientFormat.parse(date);
			dateInServerFormat = serverFormat.format(clientDate);

		} catch (ParseException e) {
			log.error(new StringBuilder("The date format is not correct ").append(date).toString(), e.getMessage());

		}
		return dateInServerFormat;
	}

	/**
	 * Subtracts minusMinutes from the current time and formats the result with the server pattern
	 * in UTC; 180 gives the instant three hours ago and 0 gives now.
	 */
	private String getCurrentDateInServerFormat(int minusMinutes) {
		Calendar currentTime = Calendar.getInstance();
		currentTime.add(Calendar.MINUTE, -minusMinutes);
		Date currentDate = currentTime.getTime();
		DateFormat serverFormat = new SimpleDateFormat(serverDateFormat);
		serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return serverFormat.format(currentDate);
	}

	/**
	 * Reads the string as epoch milliseconds and formats it with the client pattern in UTC; a
	 * non-numeric value is logged and returned unchanged.
	 */
	private String getDateFromLong(String date) {
		String returnDate = date;
		try {
			DateFormat clientFormat = new SimpleDateFormat(clientDateFormat);
			clientFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date actualDate = new Date(Long.valueOf(date));
			returnDate = clientFormat.format(actualDate);
		} catch (Exception e) {
			log.error("error while converting long to date :", date);
		}
		return returnDate;
	}

	@Override
	public List<String> getFieldsName() {
		// The list comes straight from the shared static holder, so removing "_rowId" changes it
		// for all later callers; a repeat removal finds nothing and changes nothing. A null list
		// is returned as null.
		List<String> fieldsName = ArcsightFieldSingleton.getArcsightFieldList();
		if (fieldsName != null && !fieldsName.isEmpty()) {
			fieldsName.remove("_rowId");
		}
		return fieldsName;

	}

	/**
	 * Asks the client for field names over the last 180 minutes with an empty query, one bucket,
	 * raw mode off and a "Fields" list holding a single empty string.
	 */
	public List<ArcResultField> getFieldDetails() {
		String searchQuery = "";
		String startTime = getCurrentDateInServerFormat(180);
		String endTime = getCurrentDateInServerFormat(0);

		Map<String, Object> map = new HashMap<>();
		List<String> list = new ArrayList<>();
		list.add("");
		map.put("Fields", list);

		return ArcsightLoggerWebServiceClient.getFieldNames(searchQuery, startTime, endTime, 1, map, false);
	}

	/**
	 * @param dataClient
	 *            the dataClient to set
	 */
	public void setDataClient(ArcsightLoggerWebServiceClient dataClient) {
		this.dataClient = dataClient;
	}

	/**
	 * @return the dataClient
	 */
	public ArcsightLoggerWebServiceClient getDataClient() {
		return dataClient;
	}

	/**
	 * Static, so the new window length applies to every instance at once.
	 */
	public static void setDefaultTimeInMin(int defaultTimeInMin) {
		ArcsightLoggerImpl.defaultTimeInMin = defaultTimeInMin;
	}

	/**
	 * @return the defaultTimeInMin
	 */
	public static int getDefaultTimeInMin() {
		return defaultTimeInMin;
	}

	/**
	 * @return the serverDateFormat
	 */
	public static String getServerDateFormat() {
		return serverDateFormat;
	}

	/**
	 * @param serverDateFormat
	 *            the serverDateFormat to set
	 */
	public static void setServerDateFormat(String serverDateFormat) {
		ArcsightLoggerImpl.serverDateFormat = serverDateFormat;
	}

	/**
	 * @param clientDateFormat
	 *            the clientDateFormat to set
	 */
	public static void setClientDateFormat(String clientDateFormat) {
		ArcsightLoggerImpl.clientDateFormat = clientDateFormat;
	}

	/**
	 * @return the clientDateFormat
	 */
	public static String getClientDateFormat() {
		return clientDateFormat;
	}

	/**
	 * @param arcsightFields
	 *            the arcsightFields to set
	 */
	public static void setArcsightFields(ArcsightFieldSingleton arcsightFields) {
		ArcsightLoggerImpl.arcsightFields = arcsightFields;
	}

	/**
	 * @return the arcsightFields
	 */
	public static ArcsightFieldSingleton getArcsightFields() {
		return arcsightFields;
	}

}
