/*
 * Reads the reply to an account creation; the token is read only when the status is 1 and
 * otherwise stays null.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class CreateAccountResponse extends BasicApiResponse {

	private String token;

	public CreateAccountResponse(Document doc) {
		super(doc);
		if (getStatus() == 1)
			token = getValue(doc, "Token");
	}

	public CreateAccountResponse(int status, String message) {
		super(status, message);
	}

	public String getToken() {
		return token;
	}
}
