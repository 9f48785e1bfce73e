/*
 * Each call builds a new client from SslClient, registers the credentials for the host on any
 * port, and posts the name-value pairs as a UTF-8 form to the URL.
 */
package com.ixnonix.app.https;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * Posts a form with the user's credentials in the Authorization header (HTTP Basic), sent with the
 * first request and again if the host asks for them.
 */
public class BasicAuthentication {

	private UsernamePasswordCredentials credentials;
	private String host;

	public BasicAuthentication(String username, String password, String host) {
		this.credentials = new UsernamePasswordCredentials(username, password);
		this.host = host;
	}

	public HttpResponse doBasicAuthentication(List<NameValuePair> nameValuePairs, String url) throws IOException {
		// The cast holds because both paths of SslClient.getNewHttpClient return a
		// DefaultHttpClient.
		DefaultHttpClient client = (DefaultHttpClient) SslClient.getNewHttpClient();
		// Lets the client answer an authentication challenge from this host with the same
		// credentials; a challenge from another host finds none.
		client.getCredentialsProvider().setCredentials(new AuthScope(host, AuthScope.ANY_PORT), credentials);

		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		// Adding the header up front sends the credentials with the first request instead of after
		// a 401; false asks for the Authorization header rather than the proxy one.
		post.addHeader(BasicScheme.authenticate(credentials, HTTP.UTF_8, false));
		return client.execute(post);
	}
}
