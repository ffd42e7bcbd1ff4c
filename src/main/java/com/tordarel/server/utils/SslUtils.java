/*
 * Supplies TLS helpers: a hostname verifier and a trust manager that both accept any input, a TLS
 * context built on that trust manager, and keystore loading with type chosen by file extension.
 */
package com.tordarel.server.utils;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jetel.util.string.UnicodeBlanks;

public class SslUtils {

	public static final HostnameVerifier NON_VALIDATING_HOSTNAME_VERIFIER = new HostnameVerifier() {
		
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Returns true for every hostname and session.
			return true;
		}
	};

	public static final X509TrustManager NON_VALIDATING_TRUST_MANAGER = new X509TrustManager() {
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
		
		// Neither check method throws, so any chain passes.
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}
	};

	public static SSLContext getNonValidatingSslContext() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The null key managers and null random source make JSSE use its defaults. Checked
			// errors are wrapped in CloverServerException.
			ctx.init(null, new TrustManager[] {NON_VALIDATING_TRUST_MANAGER}, null);
			return ctx;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new CloverServerException(e);
		}
	}

	public static KeyStore loadStore(String keystoreType, InputStream is, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// The caller's stream is closed by this method, even when loading fails.
		try(InputStream autoClose = is) {
			KeyStore keystore = KeyStore.getInstance(keystoreType);
			// A null or blank password is passed as an empty char array.
			keystore.load(is, UnicodeBlanks.isBlank(password) ? new char[0] : password.toCharArray());
			return keystore;
		}
	}

	/**
	 * Expects a non-null name. The extension test ignores case, so "Server.PFX" gives PKCS12, and
	 * any other name, including ".jks" or none, gives JKS.
	 */
	public static String suggestKeystoreType(String keystoreFileName) {
		String storeLowerFileName = keystoreFileName.toLowerCase();
		if (storeLowerFileName.endsWith(".p12") || storeLowerFileName.endsWith(".pfx")) {
			return "PKCS12";
		} else {
			return "JKS";
		}
	}
}
