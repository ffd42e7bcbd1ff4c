package com.tordarel.server.utils.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding of resource ids into one URL path segment and back. Every character that may not
 * stand in a path segment, the slash included, is percent-encoded as UTF-8, so an id such as
 * "a/b c" becomes "a%2Fb%20c".
 */
public final class UrlUtils {

	private UrlUtils() {
	}

	public static String encodeId(String id) {
		if (id == null) {
			return null;
		}
		try {
			// URLEncoder uses form encoding, which writes a space as "+". A literal "+" in the id
			// has already become "%2B", so this replace only turns spaces into "%20".
			return URLEncoder.encode(id, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeId(String segment) {
		if (segment == null) {
			return null;
		}
		try {
			// a plus sign is literal in a path, only %20 means a space
			return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
