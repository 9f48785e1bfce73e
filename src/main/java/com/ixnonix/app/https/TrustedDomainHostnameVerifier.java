package com.ixnonix.app.https;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Accepts the hosts of the URLs the app was pointed at (the controller, the storage servers, the
 * identity provider), when the certificate names the host, and refuses any other host.
 */
public class TrustedDomainHostnameVerifier implements X509HostnameVerifier {

	private static TrustedDomainHostnameVerifier instance = new TrustedDomainHostnameVerifier();
	private Set<String> hosts = Collections.synchronizedSet(new HashSet<String>());
	private static final X509HostnameVerifier NAMES = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	public static TrustedDomainHostnameVerifier getInstance() {
		return instance;
	}

	/**
	 * Trusts the host of the given URL. A URL that can't be read is ignored.
	 */
	public void add(String url) {
		try {
			hosts.add(new URL(url).getHost().toLowerCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean verify(String host, SSLSession session) {
		return trusted(host) && NAMES.verify(host, session);
	}

	public void verify(String host, SSLSocket socket) throws IOException {
		check(host);
		NAMES.verify(host, socket);
	}

	public void verify(String host, X509Certificate certificate) throws SSLException {
		check(host);
		NAMES.verify(host, certificate);
	}

	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		check(host);
		NAMES.verify(host, cns, subjectAlts);
	}

	private boolean trusted(String host) {
		return host != null && hosts.contains(host.toLowerCase());
	}

	private void check(String host) throws SSLException {
		if (!trusted(host))
			throw new SSLException("Host not trusted: " + host);
	}
}
