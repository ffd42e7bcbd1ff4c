// Stand-in for the ETL engine's log sanitising: hides passwords and secrets in text written to logs.
package org.jetel.logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SafeLogUtils {

	public static final String MASK = "***";

	/** user:password@ in URLs. */
	private static final Pattern URL_PASSWORD = Pattern.compile("(://[^/:@\\s]+:)([^@/\\s]+)(@)");
	/** password=..., secret: ..., token=... and similar key/value pairs. */
	private static final Pattern KEY_VALUE = Pattern.compile(
			"(?i)((?:password|passwd|pwd|secret|token|apikey|api_key|accesskey|access_key|client_secret)\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;&]+)");

	private SafeLogUtils() {
	}

	public static String obfuscateSensitiveInformation(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		String result = URL_PASSWORD.matcher(text).replaceAll("$1" + Matcher.quoteReplacement(MASK) + "$3");
		return KEY_VALUE.matcher(result).replaceAll("$1" + Matcher.quoteReplacement(MASK));
	}
}
