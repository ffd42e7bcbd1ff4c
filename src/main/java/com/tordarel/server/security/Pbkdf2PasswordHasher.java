package com.tordarel.server.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.annotation.concurrent.ThreadSafe;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link HashAlgorithm} implementation using PBKDF2 algorithm.
 */
@ThreadSafe
public class Pbkdf2PasswordHasher implements HashAlgorithm {

	private static final Logger LOG = LogManager.getLogger();

	private HashAlgorithmType algorithmType;
	private String algorithmSuffix;

	/** Fixed salt length in bytes (not salt string length). */
	private int saltBytesLength;
	/** Length of the computed hash in bits. */
	private int hashBitsLength;
	/**
	 * The Base64 salt length follows from saltBytesLength: 16 bytes give 24 characters.
	 */
	private int saltCharsCount;
	private int iterations;

	private SecretKeyFactory secretKeyFactory;
	private SecureRandom random = new SecureRandom();

	/**
	 * @param algorithmType type whose id prefixes every hashed password
	 * @param algorithmSuffix PBKDF2 algorithm suffix, used to get String algorithm name for {@link SecretKeyFactory}
	 * @param hashBitsLength length of hash in bits
	 * @param saltBytesLength length of salt in bytes (fixed length)
	 * @param iterations iteration count for PBKDF2 algorithm
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public Pbkdf2PasswordHasher(HashAlgorithmType algorithmType, String algorithmSuffix, int hashBitsLength, int saltBytesLength,
			int iterations) throws NoSuchAlgorithmException {
		this.algorithmType = algorithmType;

		this.algorithmSuffix = algorithmSuffix;
		this.hashBitsLength = hashBitsLength;
		this.saltBytesLength = saltBytesLength;
		this.saltCharsCount = this.computeSaltCharsCount();

		this.iterations = iterations;

		// Java security algorithm names match case-insensitively, so "Pbkdf2WithHmacSHA512" finds
		// PBKDF2WithHmacSHA512. An unknown suffix fails the constructor.
		this.secretKeyFactory = SecretKeyFactory.getInstance(this.getAlgorithmName());

	}

	@Override
	public HashAlgorithmType getAlgorithmType() {
		return this.algorithmType;
	}

	public String getAlgorithmName() {
		return "Pbkdf2WithHmac" + this.algorithmSuffix;
	}

	private final int computeSaltCharsCount() {
		final byte[] emptySalt = new byte[this.saltBytesLength];
		// Base64 length depends only on the byte count, 4 * ceil(n / 3), so the array's content
		// does not matter here.
		return Base64.encodeBase64String(emptySalt).length();
	}

	private String extractSalt(String hashedPassword) {
		// header length in chars
		final int headerCharsCount = 3;

		final int saltStartIndex = headerCharsCount;
		final int saltEndIndex = headerCharsCount + this.saltCharsCount;

		// Assumes the id is exactly 3 characters. A hash shorter than 3 plus saltCharsCount
		// characters throws StringIndexOutOfBoundsException.
		return hashedPassword.substring(saltStartIndex, saltEndIndex);
	}

	@Override
	public String hash(char[] password) {

		// A new random salt on each call, so the same password hashes differently each time.
		final byte[] salt = new byte[this.saltBytesLength];
		this.random.nextBytes(salt);

		final String hashedPassword = this.computeHash(password, salt);

		return hashedPassword;
	}

	private String computeHash(char[] password, byte[] salt) {
		try {
			// hashBitsLength is the derived key length: 512 bits are 64 bytes, or 88 Base64
			// characters, giving 3 + 24 + 88 = 115 characters in all; 160 bits give 3 + 24 + 28 =
			// 55.
			final PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, this.iterations, this.hashBitsLength);
			final byte[] hash = this.secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();

			final String hashedPassword = this.algorithmType.getId() + Base64.encodeBase64String(salt)
					+ Base64.encodeBase64String(hash);

			return hashedPassword;
		} catch (InvalidKeySpecException e) {
			final String msg = "PBKDF2 hash computation failed.";
			LOG.error(msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	@Override
	public boolean verify(String hashedPassword, char[] password) {
		final String salt = this.extractSalt(hashedPassword);
		// The iteration count and key length are not in the hash; this hasher's current values are
		// used.
		final String computedHash = this.computeHash(password, Base64.decodeBase64(salt));
		// The whole string is compared, so id, salt and hash must all match.
		return hashedPassword.equals(computedHash);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getAlgorithmName());
		sb.append("[id=");
		sb.append(this.algorithmType);
		sb.append(", saltBytesLength=");
		sb.append(this.saltBytesLength);
		sb.append(", hashBitsLength=");
		sb.append(this.hashBitsLength);
		sb.append(", saltCharactersCount=");
		sb.append(this.saltCharsCount);
		sb.append(", iterations=");
		sb.append(this.iterations);
		sb.append("]");
		return sb.toString();
	}

}
