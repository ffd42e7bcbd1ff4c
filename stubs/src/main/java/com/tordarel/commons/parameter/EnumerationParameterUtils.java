/*
 * Stand-in for the shared commons library's EnumerationParameterUtils: parses the option list of
 * an enumeration parameter. Items are separated by the separator character; an item is
 * "value" or "value:label" (the first unescaped ':' splits them). A backslash escapes the next
 * character (separator, ':' or backslash).
 */
package com.tordarel.commons.parameter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public final class EnumerationParameterUtils {

	private static final char LABEL_SEPARATOR = ':';
	private static final char ESCAPE = '\\';

	private EnumerationParameterUtils() {
	}

	/**
	 * @param text the option list
	 * @param separator item separator, null for ';'
	 * @param skipEmpty true to leave out items whose value is empty after trimming
	 * @throws ParseException on a trailing lone escape character
	 */
	public static List<LabeledString> parseLabeledItems(String text, Character separator, boolean skipEmpty) throws ParseException {
		char sep = separator != null ? separator.charValue() : ';';
		List<LabeledString> result = new ArrayList<>();
		if (text == null) {
			return result;
		}
		StringBuilder value = new StringBuilder();
		StringBuilder label = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			StringBuilder current = label != null ? label : value;
			if (c == ESCAPE) {
				if (i + 1 >= text.length()) {
					throw new ParseException("Escape character at the end of \"" + text + "\"", i);
				}
				current.append(text.charAt(++i));
			} else if (c == sep) {
				add(result, value, label, skipEmpty);
				value = new StringBuilder();
				label = null;
			} else if (c == LABEL_SEPARATOR && label == null) {
				label = new StringBuilder();
			} else {
				current.append(c);
			}
		}
		add(result, value, label, skipEmpty);
		return result;
	}

	private static void add(List<LabeledString> result, StringBuilder value, StringBuilder label, boolean skipEmpty) {
		String v = value.toString().trim();
		String l = label == null ? null : label.toString().trim();
		if (skipEmpty && v.isEmpty()) {
			return;
		}
		result.add(new LabeledString(v, l == null || l.isEmpty() ? null : l));
	}
}
