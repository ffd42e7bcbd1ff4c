package com.tordarel.server.web.gui;

import org.jetel.util.string.UnicodeBlanks;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Turns HTML into plain multi-line text with no markup.
 */
public class HtmlTextConverter {
	private static final String NEWLINE = "\n";
	
	/**
	 * Converts html to text.
	 * Html is cleaned and all lines are trimmed (returned text is multi-line). All lines are separated by pure new line character ('\n')
	 */
	public static String htmlToText(String html) {
		// Blank input, including null, is returned unchanged.
		if (UnicodeBlanks.isBlank(html)) return html;

		String cleanedText = sanitizeHtml(html);
		// Restores "&&" that the cleaner escaped, so such operators stay readable.
		cleanedText = cleanedText.replace("&amp;&amp;", "&&");

		StringBuilder builder = new StringBuilder();
		// Splits on CRLF, CR or LF; blank lines are kept as empty lines, other lines trimmed, and
		// the final trim drops leading and trailing blank lines.
		for (String line : cleanedText.split("\\r\\n?|\\n")) {
			if (UnicodeBlanks.isBlank(line)) {
				builder.append(NEWLINE);
			} else {
				builder.append(line.trim()).append(NEWLINE);
			}
		}
		return builder.toString().trim();
	}

	private static String sanitizeHtml(String html) {
		if (UnicodeBlanks.isBlank(html)) return null;
		// Pretty printing is off so the cleaner keeps the original line breaks that the split
		// relies on.
		Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
		// An empty Safelist strips every tag and keeps only text.
		return Jsoup.clean(html, "", Safelist.none(), settings);
	}

}
