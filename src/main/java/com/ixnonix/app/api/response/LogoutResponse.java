/*
 * A logout reply is read for its status and message alone; no other field is kept.
 */
package com.ixnonix.app.api.response;

import org.w3c.dom.Document;

public class LogoutResponse extends BasicApiResponse {

	public LogoutResponse(Document doc) {
		super(doc);
	}

	public LogoutResponse(int status, String message) {
		super(status, message);
	}
}
