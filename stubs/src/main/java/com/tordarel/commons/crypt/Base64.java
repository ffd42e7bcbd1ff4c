/*
 * Stand-in for the shared commons library's Base64 codec; hands on to commons-codec.
 */
package com.tordarel.commons.crypt;

import java.nio.charset.StandardCharsets;

public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(source);
	}

	public static byte[] decode(String encoded) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
	}

	public static byte[] decode(byte[] encoded) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
	}

	public static String encodeString(String text) {
		return encodeBytes(text.getBytes(StandardCharsets.UTF_8));
	}
}
