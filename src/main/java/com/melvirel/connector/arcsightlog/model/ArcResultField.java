package com.melvirel.connector.arcsightlog.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One entry of the "fields" array of an events reply: a column's name and type. Other attributes
 * of the entry are skipped, so it still maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArcResultField {

	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
