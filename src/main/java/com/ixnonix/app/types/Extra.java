package com.ixnonix.app.types;

/**
 * A key and value to store in the preferences.
 */
public class Extra {

	private String key;
	private String value;

	public Extra(String key, String value) {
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
