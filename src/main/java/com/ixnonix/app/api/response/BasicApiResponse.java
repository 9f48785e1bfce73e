package com.ixnonix.app.api.response;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The status and message that every reply carries: &lt;Response&gt;&lt;Status&gt;1&lt;/Status&gt;
 * &lt;Message&gt;..&lt;/Message&gt;..&lt;/Response&gt;. Status 1 is success.
 */
public class BasicApiResponse {

	private int status;
	private String message;

	public BasicApiResponse(Document doc) {
		this.status = Integer.parseInt(getValue(doc, "Status").trim());
		this.message = getValue(doc, "Message");
	}

	public BasicApiResponse(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The text of the first element with that name, or null when there is none.
	 */
	public static String getValue(Document doc, String tagName) {
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
			return null;
		Node node = nodes.item(0);
		return node.getTextContent();
	}
}
