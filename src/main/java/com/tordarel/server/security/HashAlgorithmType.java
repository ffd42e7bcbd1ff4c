/*
 * Lists the password hash algorithms, each with the id string it is looked up by.
 */
package com.tordarel.server.security;

import java.security.NoSuchAlgorithmException;

/**
 * Supported password hashing algorithms.
 */
public enum HashAlgorithmType {
	INVALID("INVALID"),
	MD5("MD5"), 
	SHA512("SHA512"),
	PBKDF2WithHmacSHA1("#01"),
	PBKDF2WithHmacSHA512("#02")
	;

	private String algorithmId;

	private HashAlgorithmType(String algorithmId) {
		this.algorithmId = algorithmId;
	}

	public String getId() {
		return algorithmId;
	}

	static HashAlgorithmType fromId(String id) throws NoSuchAlgorithmException {
		for (HashAlgorithmType hat : HashAlgorithmType.values()) {
			// Matches on id, not on the enum name; for example "#02" gives PBKDF2WithHmacSHA512,
			// while an unknown or null id throws.
			if (hat.getId().equals(id)) {
				return hat;
			}
		}
		throw new NoSuchAlgorithmException("Password hash algorithm id " + id + " not available.");
	}
}
