package com.ixnonix.app.api.call;

import java.util.List;

/**
 * The form fields of one API call, in the order they are sent.
 */
public class BasicApiCall {

	private List<Param> params;

	public BasicApiCall(List<Param> params) {
		this.params = params;
	}

	public List<Param> getParams() {
		return params;
	}
}
