/*
 * Holds the list of log field names as a static list shared by all callers. init loads it from
 * LoggerFields.properties at the classpath root, and the static setter can replace it; until one
 * of them runs, the getter returns null.
 */
package com.melvirel.connector.arcsightlog.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ArcsightFieldSingleton {

	private static List<String> arcsightFieldList;

	private void init() {

		Properties config = new Properties();

		try (final InputStream in = ArcsightFieldSingleton.class.getResourceAsStream("/LoggerFields.properties");) {
			config.load(in);

			String arcFields = config.getProperty("arcsightfieldlist");
			if (arcFields != null && !arcFields.isEmpty()) {
				List<String> tempList = new ArrayList<>();
				// Splits on commas and trims each entry, so "a, b ,c" becomes [a, b, c]; a missing
				// or empty property leaves the list untouched.
				String[] fieldArray = arcFields.split(",");
				for (String temp : fieldArray) {
					tempList.add(temp.trim());
				}
				arcsightFieldList = tempList;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param arcsightFieldList
	 *            the arcsightFieldList to set
	 */
	public static void setArcsightFieldList(List<String> arcsightFieldList) {
		ArcsightFieldSingleton.arcsightFieldList = arcsightFieldList;
	}

	/**
	 * @return the arcsightFieldList
	 */
	public static List<String> getArcsightFieldList() {
		return arcsightFieldList;
	}

}
