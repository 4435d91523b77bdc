/*
 * Unchecked exception with a message, thrown when query arguments fail validation.
 */
package com.melvirel.connector.arcsightlog.exception;

public class LoggerException extends RuntimeException {

	public LoggerException(String message) {
		super(message);
	}

}
