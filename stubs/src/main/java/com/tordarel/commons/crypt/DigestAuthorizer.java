/*
 * Stand-in for the shared commons library's DigestAuthorizer: wraps a text into a token that
 * carries a keyed digest (MAC), and verifies such tokens, giving the text back only when the
 * digest matches and the token has not expired.
 *
 * Token layout (Base64): salt | creation time (8 bytes) | text | digest(key | salt | time | text | key)
 */
package com.tordarel.commons.crypt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class DigestAuthorizer {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] key;
	private final String algorithm;
	private final int saltLength;
	private final long validitySeconds;
	private final String charset;

	/**
	 * @param key secret key mixed into each digest
	 * @param algorithm MessageDigest algorithm, e.g. "SHA1"
	 * @param saltLength number of random salt bytes per token
	 * @param validitySeconds how long a token is accepted, negative for ever
	 * @param charset charset of the wrapped text
	 */
	public DigestAuthorizer(byte[] key, String algorithm, int saltLength, long validitySeconds, String charset) {
		this.key = key.clone();
		this.algorithm = algorithm;
		this.saltLength = Math.max(0, saltLength);
		this.validitySeconds = validitySeconds;
		this.charset = charset;
		digest(new byte[0]); // fail early on an unknown algorithm
	}

	public String createToken(String text) {
		byte[] salt = new byte[saltLength];
		RANDOM.nextBytes(salt);
		byte[] payload = bytes(text);
		ByteBuffer body = ByteBuffer.allocate(saltLength + 8 + payload.length);
		body.put(salt).putLong(System.currentTimeMillis()).put(payload);
		byte[] signed = body.array();
		byte[] mac = digest(signed);
		byte[] token = Arrays.copyOf(signed, signed.length + mac.length);
		System.arraycopy(mac, 0, token, signed.length, mac.length);
		return Base64.encodeBytes(token);
	}

	/**
	 * @return the text wrapped in the token, or null when the token is malformed, forged or expired
	 */
	public String verifyToken(String token) {
		if (token == null) {
			return null;
		}
		byte[] data;
		try {
			data = Base64.decode(token.trim());
		} catch (RuntimeException e) {
			return null;
		}
		int macLength = digest(new byte[0]).length;
		if (data == null || data.length < saltLength + 8 + macLength) {
			return null;
		}
		byte[] signed = Arrays.copyOf(data, data.length - macLength);
		byte[] mac = Arrays.copyOfRange(data, data.length - macLength, data.length);
		if (!MessageDigest.isEqual(mac, digest(signed))) {
			return null;
		}
		long created = ByteBuffer.wrap(signed, saltLength, 8).getLong();
		if (validitySeconds >= 0 && System.currentTimeMillis() - created > validitySeconds * 1000L) {
			return null;
		}
		try {
			return new String(signed, saltLength + 8, signed.length - saltLength - 8, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] bytes(String text) {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unsupported charset " + charset, e);
		}
	}

	private byte[] digest(byte[] signed) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(key);
			md.update(signed);
			md.update(key);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
		}
	}
}
