package com.melvirel.connector.arcsightlog.model;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one search: id 200 with the rows, or 500 with the failure message; maxRecord is the
 * server's hit count.
 */
public class ArcsightLoggerResult {

	private int id;
	private String message;
	private List<Map<String, String>> data;
	private int maxRecord;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Map<String, String>> getData() {
		return data;
	}

	public void setData(List<Map<String, String>> data) {
		this.data = data;
	}

	public int getMaxRecord() {
		return maxRecord;
	}

	public void setMaxRecord(int maxRecord) {
		this.maxRecord = maxRecord;
	}

}
