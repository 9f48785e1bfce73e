package com.ixnonix.app.api.call;

import com.ixnonix.app.types.Extra;

/**
 * One form field of an API call: a key and value, as the preferences keep them.
 */
public class Param extends Extra {

	public Param(String key, String value) {
		super(key, value);
	}
}
