package com.tordarel.server.security;

/**
 * A way of hashing user passwords; the hash starts with the algorithm's id where the algorithm
 * has one (see HashAlgorithmType).
 */
public interface HashAlgorithm {

	/**
	 * The registry compares this with a stored hash's detected type to tell whether the hash is
	 * outdated.
	 */
	HashAlgorithmType getAlgorithmType();

	/** @return the hash of the password (salted where the algorithm salts) */
	String hash(char[] password);

	/** @return true if the password matches the hash */
	boolean verify(String hashedPassword, char[] password);
}
