/*
 * Sends one API call as a form-encoded HTTP POST and returns the response, or null. The call first
 * checks that a network is active. It then marks the URL as trusted, copies the call's parameters
 * and appends device, version and optional location fields. Depending on the configured
 * authentication method, it posts through the SslClient client or hands the fields to
 * BasicAuthentication. Every exception inside the request is printed and leaves the result null.
 */
package com.ixnonix.app.api;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.https.BasicAuthentication;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.https.TrustedDomainHostnameVerifier;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class APIConnector {

	public static HttpResponse execute(String url, BasicApiCall call) throws ParserConfigurationException {

		HttpResponse response = null;
		Location _currentLocation = null;

		// Check if network is available
		ConnectivityManager cm = (ConnectivityManager) IxnonixApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as offline, and the method returns null without making a
		// request.
		boolean isConnected = activeNetwork != null ? activeNetwork.isConnectedOrConnecting() : false;

		if (isConnected) {

			// The URL is added to the trusted-domain verifier before any request is sent to it.
			HttpClient httpclient = SslClient.getNewHttpClient();
			// Add to trusted domains
			TrustedDomainHostnameVerifier.getInstance().add(url);

			HttpPost httppost = new HttpPost(url);
			try {

				// build the nameValuePairs from the api call
				List<Param> params = call.getParams();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Records whether the caller already sent a LocationID, so the installation id is
				// not added as a second value.
				boolean locationID = false;

				// Parameters are copied in order, and the key check is case-sensitive.
				for (Param p : params) {

					// check if locationID is set
					if (p.getKey().equals("LocationID")) {
						locationID = true;
					}
					nameValuePairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));

				}

				// get Location
				try {
					// A failed location lookup is only logged; the request still goes out, just
					// without Lat and Long.
					_currentLocation = TheftguardLocationManager.getInstance().getLocation();
				} catch (Exception exception) {
					Log.d("Location Services", "Unable to retrieve location. Location services is off?");
				}

				// set location parameters
				nameValuePairs.add(new BasicNameValuePair("LocationType", "Mobile"));
				// Without a caller-supplied LocationID, the installation id fills it.
				if (!locationID) {
					nameValuePairs.add(new BasicNameValuePair("LocationID", InstallationManager.id(IxnonixApplication.getContext())));
				}
				nameValuePairs.add(new BasicNameValuePair("LocationName", InstallationManager.getDeviceName()));
				nameValuePairs.add(new BasicNameValuePair("ClientVersion", ApplicationManager.getVersion()));

				// Coordinates are sent as Double.toString text, such as "52.37".
				if (_currentLocation != null) {
					nameValuePairs.add(new BasicNameValuePair("Lat", Double.toString(_currentLocation.getLatitude())));
					nameValuePairs.add(new BasicNameValuePair("Long", Double.toString(_currentLocation.getLongitude())));
				}

				// try to retrieve credentials from session
				if(!ApplicationManager.getInstance().getAuthenticationMethod().equals(AuthenticationMethod.BasicAuthentication)){
					// Set url encoded form entity
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					// Every method other than BasicAuthentication posts the fields UTF-8 encoded
					// through the SslClient client.
					response = httpclient.execute(httppost);
				} else {
					// Set url encoded form entity for Basic Authentication
					IxnonixApplication.getContext().getSharedPreferences("SESSION", 0);
					// Credentials come from the session. An empty or missing username, password or
					// host throws into the generic catch below, so the result is null.
					String username = SessionManager.getInstance().getSessionUsername();
					String password = SessionManager.getInstance().getSessionPassword();
					URL server = new URL(url);

					if (isEmpty(username)||isEmpty(password)||isEmpty(server.getHost())) {
						throw new Exception("Unable to retrieve credentials or server url from session");
					}
					BasicAuthentication basicAuthClient = new BasicAuthentication(username, password, server.getHost());
					// This branch sends the same field list through BasicAuthentication and does
					// not use the SslClient client.
					response = basicAuthClient.doBasicAuthentication(nameValuePairs,url);
				}

			}
			catch (ClientProtocolException cpe) {
				// Each failure path aborts the post and prints the trace; the response stays null.
				httppost.abort();
				cpe.printStackTrace();
			}
			catch (IOException ioe) {
				httppost.abort();
				ioe.printStackTrace();
			}
			catch (Exception e) {
				httppost.abort();
				e.printStackTrace();
			}
		}
		// Null means offline, a failed request or missing Basic credentials.
		return response;
	}


	/**
	 * Treats null and zero length alike.
	 */
	private static boolean isEmpty(final String str){
		return str == null || str.length() == 0;
	}
}
