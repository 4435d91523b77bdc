package com.melvirel.connector.arcsightlog.model;

/**
 * One entry of the "fields" array of an events reply: a column's name and type.
 */
public class ArcResultF_ield {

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
