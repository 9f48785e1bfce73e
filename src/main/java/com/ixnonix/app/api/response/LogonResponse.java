/*
 * Reads a logon reply; on status 1 the token and the profile fields are copied from the first
 * element of each name, each null when absent, and on any other status all of them stay null.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class LogonResponse extends BasicApiResponse {

	private String token;
	private String email;
	private String firstname;
	private String lastname;
	private String language;
	private String brandingId;
	/**
	 * Kept as the reply's text, not parsed into a boolean.
	 */
	private String isTrial;

	public LogonResponse(Document doc) {
		super(doc);
		if (getStatus() == 1) {
			token = getValue(doc, "Token");
			email = getValue(doc, "Email");
			firstname = getValue(doc, "FirstName");
			lastname = getValue(doc, "LastName");
			language = getValue(doc, "Language");
			brandingId = getValue(doc, "BrandingId");
			isTrial = getValue(doc, "IsTrial");
		}
	}

	/**
	 * For replies made without a document; every profile field stays null.
	 */
	public LogonResponse(int status, String message) {
		super(status, message);
	}

	public String getToken() {
		return token;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getLanguage() {
		return language;
	}

	public String getBrandingId() {
		return brandingId;
	}

	public String getIsTrial() {
		return isTrial;
	}
}
