/*
 * Performs a SAML-based logon against the API controller and reports the result through an
 * ILogonCallback. Logon sends a basic-auth GET with the instance's parameters. If the reply
 * carries a form named hiddenform, StartSamlLogonWebRequest posts its SAMLResponse and RelayState
 * inputs to the form's action URL; otherwise the reply is parsed directly as an XML LogonResponse.
 * The HTTP client is static and shared by all instances, so cookie store, credentials and SSL
 * settings set through one instance apply to every other. Each failure path cancels all requests
 * on that shared client before notifying the callback.
 */
package com.ixnonix.app.api.saml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.https.TrustedDomainHostnameVerifier;
import com.ixnonix.app.xml.XmlParser;

import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SAMLConnector {
	/* SAML-related variables */
	public static final String SAMLRESPONSE = "SAMLResponse";
	public static final String RELAYSTATE = "RelayState";
	/**
	 * Hold the values taken from the last hidden form; they are written inside the response
	 * handler.
	 */
	public String _sSamlResponse;
	public String _sRelayState;

	public static SyncHttpClient client = new SyncHttpClient();
	/**
	 * Per-instance request parameters: the constructor seeds the auth method and type, and Logon
	 * adds Task and Email.
	 */
	public RequestParams params = new RequestParams();
	/**
	 * Target URL of the hidden form, kept from the last response that had one.
	 */
	public String action;

	public SAMLConnector() {
		params.put("AuthMethod", "Saml");
		params.put("Type", "Basic");

		// Runs on every construction, so creating a connector also clears the cookies the shared
		// client already held.
		this.setSSLVerification();
		this.setPersistentCookieStore();
	}

	private void setPersistentCookieStore() {
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				IxnonixApplication.getContext());
		myCookieStore.clear();
		client.setCookieStore(myCookieStore);
	}

	private void setSSLVerification() {
		// If the socket factory cannot be built, the exception is only printed and the client
		// keeps whatever factory it had.
		try {
			client.setSSLSocketFactory(SslClient.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public void Logon(String email, String username, String password,
			final ILogonCallback callback) {
		try {
			params.put("Task", "Logon");
			params.put("Email", email);
			client.setEnableRedirects(true);
			// Credentials are scoped to the controller's host on port 443 for any realm; a
			// malformed controller URL throws here and reaches the outer failure path.
			client.setBasicAuth(
					username,
					password,
					new AuthScope(new URL(APIController.getController())
							.getHost(), 443, AuthScope.ANY_REALM));
			// The controller URL is registered with the hostname verifier before the request goes
			// out.
			TrustedDomainHostnameVerifier.getInstance().add(APIController.getController());
			client.get(APIController.getController(), params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							try {
								// Decodes the body with the platform's default charset.
								String _sResponse = new String(response);

								if (_sResponse.isEmpty())
									throw new Exception(
											"Server was unable to respond with your access token.");

								Document d = Jsoup.parse(_sResponse);
								// A hiddenform element means the server answered with a form that
								// must be posted on, rather than with a logon result.
								if (!d.select("form[name=hiddenform]").isEmpty()) { //get the form that contains the additional submit
									action = d.select("form[name=hiddenform]")
											.attr("action");
									// If either input is absent, first() returns null, and the
									// resulting exception is reported through onLogonFailedSAML.
									_sSamlResponse = d
											.select(String.format(
													"input[name=%s]",
													SAMLRESPONSE)).first()
											.val();
									_sRelayState = d
											.select(String.format(
													"input[name=%s]",
													RELAYSTATE)).first().val();

									RequestParams rp = new RequestParams();
								
									rp.put(SAMLRESPONSE, _sSamlResponse);
									rp.put(RELAYSTATE, _sRelayState);
									StartSamlLogonWebRequest(action, rp, callback);
								} else {
									org.w3c.dom.Document doc = XmlParser.StringToDocument(_sResponse);
									LogonResponse resp = new LogonResponse(doc);
									callback.onLogonResponseSAML(resp);
								}
								
							} catch (Exception ex) {
								ex.printStackTrace();
								client.cancelAllRequests(true);
								callback.onLogonFailedSAML(ex.getMessage());
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							e.printStackTrace();
							client.cancelAllRequests(true);
							callback.onLogonFailedSAML(e.getMessage());
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
			client.cancelAllRequests(true);
			callback.onLogonFailedSAML(ex.getMessage());
		}
	}
	
	/**
	 * Adds the form's action URL to the hostname verifier, then posts the SAML values to it and
	 * turns the reply into a LogonResponse.
	 */
	private void StartSamlLogonWebRequest(String actionUrl, RequestParams rqParams, final ILogonCallback callback) {
		TrustedDomainHostnameVerifier.getInstance().add(actionUrl);
		client.post(actionUrl, rqParams, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				try {
					org.w3c.dom.Document doc = XmlParser.StringToDocument(new String(bytes));
					callback.onLogonResponseSAML(new LogonResponse(doc));
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					client.cancelAllRequests(true);
					callback.onLogonFailedSAML(e.getMessage());
				}
			}
			
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				throwable.printStackTrace();
				client.cancelAllRequests(true);
				callback.onLogonFailedSAML(throwable.getMessage());
			}
		});
	}

}
