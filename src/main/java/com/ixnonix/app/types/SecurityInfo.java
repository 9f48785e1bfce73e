package com.ixnonix.app.types;

/**
 * The server part of the account info: the user name and the keys kept for the account.
 */
public class SecurityInfo {

	private String username;
	private String privateKey;
	private String openSSHKey;
	private String sslTunnelCert;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setOpenSSHKey(String openSSHKey) {
		this.openSSHKey = openSSHKey;
	}

	public void setSSLTunnelCert(String sslTunnelCert) {
		this.sslTunnelCert = sslTunnelCert;
	}
}
