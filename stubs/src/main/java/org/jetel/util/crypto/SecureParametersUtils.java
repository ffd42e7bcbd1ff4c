/*
 * Stand-in for the ETL engine's SecureParametersUtils: recognises secure parameter values
 * stored encrypted, which carry the "enc#" prefix before the encrypted text.
 */
package org.jetel.util.crypto;

public final class SecureParametersUtils {

	private static final String ENCRYPTED_TEXT_PREFIX = "enc#";

	private SecureParametersUtils() {
	}

	public static boolean isEncryptedText(String text) {
		return text != null && text.startsWith(ENCRYPTED_TEXT_PREFIX) && text.length() > ENCRYPTED_TEXT_PREFIX.length();
	}
}
