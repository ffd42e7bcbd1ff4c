/*
 * Stand-in for the ETL engine's WcardPattern: file name wildcards ("*" any characters, "?" one
 * character) turned into regular expressions, and wildcard paths split into folder and name.
 */
package org.jetel.util.file;

import java.util.regex.Pattern;

public final class WcardPattern {

	private WcardPattern() {
	}

	/** The regular expression matching what the glob matches: "*" any run, "?" one character. */
	public static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		return sb.toString();
	}

	/** The pattern of a wildcard file name; a name without wildcards matches only itself. */
	public static Pattern compileSimplifiedPattern(String wildcardName) {
		return Pattern.compile(globToRegex(wildcardName));
	}

	/**
	 * Splits a wildcard path at its last slash: the folder (with the trailing slash) goes to
	 * folder, the file name pattern to fileName. Both buffers are cleared first.
	 */
	public static void splitFilePattern(String path, StringBuffer folder, StringBuffer fileName) {
		folder.setLength(0);
		fileName.setLength(0);
		String normalized = path.replace('\\', '/');
		int slash = normalized.lastIndexOf('/');
		if (slash >= 0) {
			folder.append(normalized, 0, slash + 1);
			fileName.append(normalized.substring(slash + 1));
		} else {
			fileName.append(normalized);
		}
	}
}
