package com.tordarel.server.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * The password hash algorithms of the server. New passwords are hashed with PBKDF2 with
 * HmacSHA512 ("#02" prefix); stored hashes are verified with the algorithm their form tells:
 * "#01"/"#02" prefixes for PBKDF2, otherwise the unsalted hex digests of older versions
 * (32 hex digits MD5, 128 SHA-512).
 */
public final class HashAlgorithmRegistry {

	/**
	 * 16 bytes Base64-encode to 24 characters, so a PBKDF2 hash is the 3-character id, 24 salt
	 * characters, then the hash.
	 */
	private static final int SALT_BYTES = 16;
	/**
	 * The iteration count is not stored in the hash; verification recomputes with this value.
	 * Changing it stops existing PBKDF2 hashes from verifying.
	 */
	private static final int ITERATIONS = 20000;

	private static final HashAlgorithmRegistry INSTANCE = new HashAlgorithmRegistry();

	private final Map<HashAlgorithmType, HashAlgorithm> algorithms = new EnumMap<>(HashAlgorithmType.class);
	private final PasswordHasher passwordHasher;

	private HashAlgorithmRegistry() {
		try {
			algorithms.put(HashAlgorithmType.PBKDF2WithHmacSHA1,
					new Pbkdf2PasswordHasher(HashAlgorithmType.PBKDF2WithHmacSHA1, "SHA1", 160, SALT_BYTES, ITERATIONS));
			algorithms.put(HashAlgorithmType.PBKDF2WithHmacSHA512,
					new Pbkdf2PasswordHasher(HashAlgorithmType.PBKDF2WithHmacSHA512, "SHA512", 512, SALT_BYTES, ITERATIONS));
		} catch (NoSuchAlgorithmException e) {
			// Thrown while the static INSTANCE is being built, so it surfaces as
			// ExceptionInInitializerError on first use of the class.
			throw new IllegalStateException("PBKDF2 is not available in this JVM", e);
		}
		algorithms.put(HashAlgorithmType.MD5, new DigestHasher(HashAlgorithmType.MD5, "MD5"));
		algorithms.put(HashAlgorithmType.SHA512, new DigestHasher(HashAlgorithmType.SHA512, "SHA-512"));
		// Must come after the map is filled, since it reads the SHA-512 PBKDF2 hasher from it.
		passwordHasher = new PasswordHasher(algorithms.get(HashAlgorithmType.PBKDF2WithHmacSHA512));
	}

	public static HashAlgorithmRegistry getInstance() {
		return INSTANCE;
	}

	/** @return the hasher for new passwords, which also verifies hashes of any known form */
	public PasswordHasher getPasswordHasher() {
		return passwordHasher;
	}

	/** @return the algorithm of the type, or null for INVALID */
	public HashAlgorithm getAlgorithm(HashAlgorithmType type) {
		return algorithms.get(type);
	}

	/**
	 * @return the type of a stored hash, INVALID when its form is unknown
	 */
	public HashAlgorithmType detectType(String hashedPassword) {
		if (hashedPassword == null) {
			return HashAlgorithmType.INVALID;
		}
		// Requires at least one character after the 3-character id, so "#02" alone is INVALID. A
		// '#' hash never falls through to the hex checks.
		if (hashedPassword.length() > 3 && hashedPassword.charAt(0) == '#') {
			try {
				return HashAlgorithmType.fromId(hashedPassword.substring(0, 3));
			} catch (NoSuchAlgorithmException e) {
				return HashAlgorithmType.INVALID;
			}
		}
		// Exactly 32 hex digits in either case. DigestHasher lower-cases the stored hash before
		// comparing.
		if (hashedPassword.matches("[0-9a-fA-F]{32}")) {
			return HashAlgorithmType.MD5;
		}
		if (hashedPassword.matches("[0-9a-fA-F]{128}")) {
			return HashAlgorithmType.SHA512;
		}
		return HashAlgorithmType.INVALID;
	}

	/**
	 * Hashes new passwords and verifies stored ones.
	 */
	public final class PasswordHasher {

		private final HashAlgorithm defaultAlgorithm;

		private PasswordHasher(HashAlgorithm defaultAlgorithm) {
			this.defaultAlgorithm = defaultAlgorithm;
		}

		public String hashPassword(char[] password) {
			return defaultAlgorithm.hash(password);
		}

		/** @return true if the password matches the stored hash, false for an unknown hash form */
		public boolean verifyPassword(String hashedPassword, char[] password) {
			// An unknown form maps to INVALID, which has no entry, so the result is false rather
			// than an exception. A null password also gives false.
			HashAlgorithm algorithm = algorithms.get(detectType(hashedPassword));
			return algorithm != null && password != null && algorithm.verify(hashedPassword, password);
		}

		/** @return true if the stored hash should be replaced by one of the default algorithm */
		public boolean isOutdated(String hashedPassword) {
			// True for MD5, SHA-512, SHA-1 PBKDF2 and INVALID hashes alike.
			return detectType(hashedPassword) != defaultAlgorithm.getAlgorithmType();
		}
	}

	/** Unsalted hex digest of the UTF-8 password, as older versions stored. */
	private static final class DigestHasher implements HashAlgorithm {
		private final HashAlgorithmType type;
		private final String digestName;

		DigestHasher(HashAlgorithmType type, String digestName) {
			this.type = type;
			this.digestName = digestName;
		}

		@Override
		public HashAlgorithmType getAlgorithmType() {
			return type;
		}

		@Override
		public String hash(char[] password) {
			try {
				MessageDigest md = MessageDigest.getInstance(digestName);
				// The password's characters are hashed as UTF-8, so e.g. "é" contributes two
				// bytes.
				return Hex.encodeHexString(md.digest(new String(password).getBytes(StandardCharsets.UTF_8)));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean verify(String hashedPassword, char[] password) {
			// Lower-casing lets upper-case stored hex match the lower-case hex from
			// Hex.encodeHexString.
			return MessageDigest.isEqual(hashedPassword.toLowerCase().getBytes(StandardCharsets.US_ASCII),
					hash(password).getBytes(StandardCharsets.US_ASCII));
		}
	}
}
