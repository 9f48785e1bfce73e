package com.ixnonix.app.api.call;

/**
 * One form field of an API call.
 */
public class Param {

	private String key;
	private String value;

	public Param(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
