package com.tordarel.server.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility class used for formatting text in order to display whitespace.
 */
public class WhiteSpaceDisplayUtils {

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private WhiteSpaceDisplayUtils() { }

	private static final String TAB_ENTITY = "&nbsp;&nbsp;&nbsp;";
	private static final String DASH_ENTITY = "&mdash;";
	private static final String ARROW_ENTITY = "&rarr;";
	private static final String NBSP_ENTITY = "&nbsp;";
	private static final String LINE_BREAK_TAG = "<br/>";
	private static final String VISIBLE_SPACE_SPAN = "<span>&middot;</span>";
	private static final String VISIBLE_NEWLINE_SPAN = "<span>&para;</span><br/>";
	private static final String VISIBLE_CONTROL_SPAN = "<span>&amp#9633;</span>";

	private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");
	private static final Pattern TAB_PATTERN = Pattern.compile("\t");
	private static final String TRIPLE_DASH_ENTITY = DASH_ENTITY + DASH_ENTITY + DASH_ENTITY;

	/**
	 * Built once when the class loads, from the characters the loop appends below ' '.
	 */
	private static final Pattern CONTROL_CHAR_PATTERN = buildControlCharPattern();

	private static Pattern buildControlCharPattern() {
		StringBuilder sb = new StringBuilder();
		for (char c = 0; c < ' '; ++c) {
			if (c != '\t' || c != '\n') {
				sb.append(c);
			}
		}
		return Pattern.compile("[" + sb.toString() + "]");
	}

	/**
	 * HTML-escapes the given <code>text</code> and replaces newlines, spaces, tabs and (optionally) other control
	 * characters with HTML markup. When <code>replaceWhiteSpace</code> is true, the whitespace is rendered visibly
	 * (&para;, &middot;, arrows), otherwise it is rendered as line breaks and non-breaking spaces.
	 * @param text
	 * @param replaceWhiteSpace
	 */
	public static String replace(String text, boolean replaceWhiteSpace) {
		// Escaping runs first so the markup added by later steps is not escaped again. Control
		// characters are handled last, after newlines and tabs have already become markup.
		return replaceControlChars(replaceTabs(replaceSpaces(replaceNewlines(StringEscapeUtils.escapeHtml(text),
				replaceWhiteSpace), replaceWhiteSpace), replaceWhiteSpace), replaceWhiteSpace);
	}

	private static String replaceTabs(String text, boolean replaceWhiteSpace) {
		if (replaceWhiteSpace) {
			// Each tab first becomes three dashes, then each run of dashes becomes one span ending
			// in an arrow. For example, two adjacent tabs give six &mdash; and a single &rarr;
			// inside one span.
			return TAB_PATTERN.matcher(text).replaceAll(TRIPLE_DASH_ENTITY).replaceAll("((" + DASH_ENTITY + ")+)", "<span>$1" + ARROW_ENTITY + "</span>");
		} else {
			// Each tab becomes three non-breaking spaces.
			return TAB_PATTERN.matcher(text).replaceAll(TAB_ENTITY);
		}
	}

	private static String replaceSpaces(String text, boolean replaceWhiteSpace) {
		if (replaceWhiteSpace) {
			return SPACE_PATTERN.matcher(text).replaceAll(VISIBLE_SPACE_SPAN);
		} else {
			return SPACE_PATTERN.matcher(text).replaceAll(NBSP_ENTITY);
		}
	}

	private static String replaceNewlines(String text, boolean replaceWhiteSpace) {
		if (replaceWhiteSpace) {
			return NEWLINE_PATTERN.matcher(text).replaceAll(VISIBLE_NEWLINE_SPAN);
		} else {
			return NEWLINE_PATTERN.matcher(text).replaceAll(LINE_BREAK_TAG);
		}
	}

	private static String replaceControlChars(String text, boolean replaceWhiteSpace) {
		if (replaceWhiteSpace) {
			return CONTROL_CHAR_PATTERN.matcher(text).replaceAll(VISIBLE_CONTROL_SPAN);
		} else {
			// When whitespace is not shown, the remaining control characters stay in the output as
			// they are.
			return text;
		}
	}

}
