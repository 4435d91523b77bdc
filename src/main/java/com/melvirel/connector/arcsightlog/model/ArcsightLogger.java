/*
 * Query contract for the log connector. The IP and severity methods are filter shortcuts,
 * getResult is the general entry that takes every filter, getCustomQueryResult runs a
 * caller-written query, and getFieldsName lists the available field names.
 */
package com.melvirel.connector.arcsightlog.model;

import java.util.List;
import java.util.Map;

public interface ArcsightLogger {

	public ArcsightLoggerResult getSourceIpData(String sourceIp, String startTime, String endTime,
			int bucketIteration, Map<String, Object> otherVariable, boolean isRaw);

	public ArcsightLoggerResult getDestinationIpData(String destinationIp, String startTime, String endTime,
			int bucketIteration, Map<String, Object> otherVariable, boolean isRaw);

	public ArcsightLoggerResult getIpCombinationData(String sourceIp, String destinationIp, String startTime,
			String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw);

	public ArcsightLoggerResult getIpComboWithSeverity(String sourceIp, String destinationIp, int severity,
			String startTime, String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw);

	/**
	 * In ArcsightLoggerImpl, a "Query" entry in otherVariable overrides the filter arguments, and
	 * blank or unparseable times fall back to a recent window ending now.
	 */
	public ArcsightLoggerResult getResult(String sourceIp, String destinationIp, int severity, String threatName,
			String startTime, String endTime, int bucketIteration, Map<String, Object> otherVariable, boolean isRaw);

	public ArcsightLoggerResult getCustomQueryResult(String customQuery, List<String> outputFieldsName,
			String startTime, String endTime, int bucketIteration);

	public List<String> getFieldsName();
}
