/*
 * Stand-in for the shared commons library's SecretUtils: the textual form of a secret reference,
 * "secret:<manager>:<name>".
 */
package com.tordarel.commons.secret;

public final class SecretUtils {

	public static final String PREFIX = "secret:";

	private SecretUtils() {
	}

	public static String createSecretKey(String secretManagerName, String secretName) {
		return PREFIX + secretManagerName + ":" + secretName;
	}

	/** @return the key of a "secret:manager:name" text, or null if it is not one */
	public static SecretKey parseSecretKey(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return null;
		}
		String rest = text.substring(PREFIX.length());
		int colon = rest.indexOf(':');
		if (colon <= 0 || colon == rest.length() - 1) {
			return null;
		}
		return new SecretKey(rest.substring(0, colon), rest.substring(colon + 1));
	}
}
