/*
 * getNewHttpClient registers plain HTTP on port 80 and HTTPS on port 443 with the factory from
 * getSocketFactory, over a thread-safe connection manager, using HTTP/1.1 and UTF-8 content. The
 * factory is chosen from ApplicationManager on every call, so a change of policy applies to
 * clients made afterwards.
 */
package com.ixnonix.app.https;

import com.ixnonix.app.manager.ApplicationManager;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Makes the HTTP clients of the API. HTTPS trusts any certificate when self-signed certificates
 * are allowed; otherwise the usual certificates. Either way only for the trusted hosts.
 */
public class SslClient {

	/**
	 * The HTTPS socket factory of the API and of the SAML logon.
	 */
	public static SSLSocketFactory getSocketFactory() throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls gives an empty store, which only feeds the MySSLSocketFactory
		// constructor.
		trustStore.load(null, null);
		SSLSocketFactory sf;
		if (ApplicationManager.getInstance().getAllowSelfSigned())
			sf = new MySSLSocketFactory(trustStore);
		else
			sf = SSLSocketFactory.getSocketFactory();
		// Set on both branches, so either factory refuses hosts not added to
		// TrustedDomainHostnameVerifier; SSLSocketFactory.getSocketFactory() returns the library's
		// shared default instance, so on that branch the verifier is set on that shared instance.
		sf.setHostnameVerifier(TrustedDomainHostnameVerifier.getInstance());
		return sf;
	}

	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets one client serve requests from several threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// On any failure, such as a key store or TLS error, a plain DefaultHttpClient is
			// returned without this registry or these parameters.
			e.printStackTrace();
			return new DefaultHttpClient();
		}
	}
}
