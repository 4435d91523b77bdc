/*
 * Static holder for one shared ArcsightLogger: setRequestProcessor stores it and getRequestObject
 * returns it, which is null until the setter has run.
 */
package com.melvirel.connector.arcsightlog.implementation;

import com.melvirel.connector.arcsightlog.model.ArcsightLogger;

public class ArcsightLogFactory {

	private static ArcsightLogger requestProcessor;

	public static ArcsightLogger getRequestObject() {
		return requestProcessor;
	}

	/**
	 * @param requestProcessor
	 *            the requestProcessor to set
	 */
	public static void setRequestProcessor(ArcsightLogger requestProcessor) {
		ArcsightLogFactory.requestProcessor = requestProcessor;
	}

}
