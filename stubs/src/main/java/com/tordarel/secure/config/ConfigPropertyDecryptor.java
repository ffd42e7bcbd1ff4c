/*
 * Stand-in for the maker's secure configuration library: ConfigPropertyDecryptor, encrypts and
 * decrypts configuration values marked with the prefix "conf#", with the SecureEncryptor that
 * the encryptor properties of the configuration select.
 */
package com.tordarel.secure.config;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;

public class ConfigPropertyDecryptor {

	public static final String PREFIX = "conf#";

	private final SecureEncryptor encryptor;
	private final boolean usingDefaults;

	/**
	 * @param properties configuration; its encryptor properties choose the algorithm and provider
	 */
	public ConfigPropertyDecryptor(Map<String, String> properties) throws GeneralSecurityException {
		Properties p = new Properties();
		String algorithm = properties.get(SecureEncryptor.ALGORITHM_PROPERTY);
		String provider = properties.get(SecureEncryptor.PROVIDER_PROPERTY);
		if (algorithm != null) {
			p.setProperty(SecureEncryptor.ALGORITHM_PROPERTY, algorithm);
		}
		if (provider != null) {
			p.setProperty(SecureEncryptor.PROVIDER_PROPERTY, provider);
		}
		this.encryptor = new SecureEncryptor(p);
		this.usingDefaults = (algorithm == null || algorithm.trim().isEmpty()) && (provider == null || provider.trim().isEmpty());
	}

	/** @return true when the configuration chooses no algorithm or provider, so the defaults apply */
	public boolean isUsingDefaults() {
		return usingDefaults;
	}

	public boolean isEncryptedText(String value) {
		return value != null && value.startsWith(PREFIX);
	}

	/**
	 * @return the plain text of an encrypted value; any other value unchanged
	 * @throws IllegalArgumentException when an encrypted value cannot be decrypted
	 */
	public String decrypt(String value) {
		if (!isEncryptedText(value)) {
			return value;
		}
		try {
			return encryptor.decrypt(value.substring(PREFIX.length()));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot decrypt configuration value with " + encryptor.getAlgorithm()
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the value encrypted and marked with the prefix; null and already encrypted values unchanged
	 */
	public String encrypt(String value) {
		if (value == null || isEncryptedText(value)) {
			return value;
		}
		try {
			return PREFIX + encryptor.encrypt(value);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot encrypt configuration value with " + encryptor.getAlgorithm()
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Replaces every encrypted value of the map by its plain text.
	 *
	 * @throws IllegalArgumentException naming the property that cannot be decrypted
	 */
	public void decryptProperties(Map<String, String> properties) {
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (isEncryptedText(e.getValue())) {
				try {
					e.setValue(decrypt(e.getValue()));
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("Configuration property '" + e.getKey() + "': " + ex.getMessage(), ex);
				}
			}
		}
	}
}
