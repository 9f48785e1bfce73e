package com.ixnonix.app.api.saml;

import com.ixnonix.app.api.response.LogonResponse;

/**
 * Receives the outcome of a SAML logon started by SAMLConnector.
 */
public interface ILogonCallback {

	void onLogonResponseSAML(LogonResponse response);

	void onLogonFailedSAML(String message);
}
