/*
 * Stand-in for the maker's embedded HTTP server library: SslConfiguration, the key store (with the
 * password of its keys) and the optional trust store of an HTTPS connector.
 */
package com.tordarel.http.server;

import java.security.KeyStore;

public class SslConfiguration {

	private KeyStore keyStore;
	private KeyStore trustStore;
	private String keyManagerPassword;

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/** @return the trust store for client certificates, null when none are checked */
	public KeyStore getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	public String getKeyManagerPassword() {
		return keyManagerPassword;
	}

	public void setKeyManagerPassword(String keyManagerPassword) {
		this.keyManagerPassword = keyManagerPassword;
	}
}
