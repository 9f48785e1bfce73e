package com.ixnonix.app.settings;

/**
 * How the app logs on: with a username, password and server typed on LoginBasicAuthActivity, or
 * through the SAML identity provider on LoginActivity. The string resource auth_method names one.
 */
public enum AuthenticationMethod {
	BasicAuthentication, Saml
}
