/*
 * Both socket-creating methods take their sockets from a TLS context whose only trust manager
 * accepts any chain, instead of from the superclass's own context.
 */
package com.ixnonix.app.https;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that trusts any certificate. Used only where self-signed certificates are
 * allowed.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws Exception {
		// The key store is only passed to the superclass constructor; the sockets come from
		// sslContext.
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			// Returning without throwing lets every server chain pass; host names are still
			// checked by the hostname verifier that SslClient sets, which the inherited
			// connectSocket applies.
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source make init fall back to the provider defaults.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
