// Stand-in for the ETL engine's file operations: URI helpers.
package org.jetel.component.fileoperation;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URIUtils {

	public static final String CHARSET = "UTF-8";

	private URIUtils() {
	}

	public static String appendSlash(String path) {
		if (path == null) {
			return null;
		}
		return path.endsWith("/") ? path : path + "/";
	}

	/** The URI of a child of a directory; the name is encoded as a path segment. */
	public static URI getChildURI(URI parent, String name) {
		String base = appendSlash(parent.toString());
		return URI.create(base + urlEncodePath(name));
	}

	/** The URI of the directory containing the given one (with a trailing slash). */
	public static URI getParentURI(URI uri) {
		String text = uri.toString();
		if (text.endsWith("/")) {
			text = text.substring(0, text.length() - 1);
		}
		int slash = text.lastIndexOf('/');
		if (slash < 0) {
			return null;
		}
		return URI.create(text.substring(0, slash + 1));
	}

	public static String urlDecode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encodes each segment of a path for use in a URI; slashes stay. */
	public static String urlEncodePath(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				out.append('/');
			}
			out.append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return out.toString();
	}
}
