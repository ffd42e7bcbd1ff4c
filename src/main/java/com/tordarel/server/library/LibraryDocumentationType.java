/*
 * Picks how documentation text is output. factory returns MARKDOWN for paths ending in the
 * case-sensitive ".md" and TXT otherwise, including null. TXT returns text unchanged; MARKDOWN
 * escapes it for use inside a JavaScript string.
 */
package com.tordarel.server.library;

import org.apache.commons.lang.StringEscapeUtils;

public enum LibraryDocumentationType {

	TXT, MARKDOWN {
		@Override
		public String formatValue(String value) {
			return StringEscapeUtils.escapeJavaScript(value);
		}
	};

	private static final String MARKDOWN_EXTENSION = ".md";

	public String formatValue(String value) {
		return value;
	}

	public static LibraryDocumentationType factory(String filePath) {
		if (filePath != null && filePath.endsWith(MARKDOWN_EXTENSION)) {
			return MARKDOWN;
		} else {
			return TXT;
		}
	}
}
