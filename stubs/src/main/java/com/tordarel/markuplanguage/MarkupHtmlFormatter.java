/*
 * Stand-in for the maker's markup language library: MarkupHtmlFormatter, turns the lightweight
 * markup of rich text notes into an HTML fragment. Supported: "#".."######" headings, "-"/"*"
 * and "1." list items, "```" code blocks, paragraphs split by blank lines, and inline **bold**,
 * *italic* / _italic_, `code` and [text](url) links. All text is HTML-escaped; link targets
 * other than http(s), mailto and relative ones are dropped.
 */
package com.tordarel.markuplanguage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class MarkupHtmlFormatter {

	private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
	private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
	private static final Pattern NUMBERED = Pattern.compile("^\\s*\\d+[.)]\\s+(.*)$");
	private static final Pattern CODE = Pattern.compile("`([^`]+)`");
	private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__");
	private static final Pattern ITALIC = Pattern.compile("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])|(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])");
	private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");
	private static final Pattern SAFE_URL = Pattern.compile("(?i)^(https?:|mailto:|[^:]*$).*");

	/** @return the HTML fragment for the markup text; "" for null */
	public String getHtmlFragment(String markup) {
		if (markup == null) {
			return "";
		}
		String[] lines = markup.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		StringBuilder html = new StringBuilder();
		StringBuilder paragraph = new StringBuilder();
		String openList = null;
		boolean inCode = false;
		for (String line : lines) {
			if (line.trim().startsWith("```")) {
				flushParagraph(html, paragraph);
				openList = closeList(html, openList);
				html.append(inCode ? "</code></pre>" : "<pre><code>");
				inCode = !inCode;
				continue;
			}
			if (inCode) {
				html.append(StringEscapeUtils.escapeHtml4(line)).append('\n');
				continue;
			}
			Matcher m;
			if (line.trim().isEmpty()) {
				flushParagraph(html, paragraph);
				openList = closeList(html, openList);
			} else if ((m = HEADING.matcher(line)).matches()) {
				flushParagraph(html, paragraph);
				openList = closeList(html, openList);
				int level = m.group(1).length();
				html.append("<h").append(level).append('>').append(inline(m.group(2).trim())).append("</h").append(level).append('>');
			} else if ((m = BULLET.matcher(line)).matches() || (m = NUMBERED.matcher(line)).matches()) {
				flushParagraph(html, paragraph);
				String list = m.pattern() == BULLET ? "ul" : "ol";
				if (!list.equals(openList)) {
					closeList(html, openList);
					html.append('<').append(list).append('>');
					openList = list;
				}
				html.append("<li>").append(inline(m.group(1).trim())).append("</li>");
			} else {
				openList = closeList(html, openList);
				if (paragraph.length() > 0) {
					paragraph.append("<br/>");
				}
				paragraph.append(inline(line.trim()));
			}
		}
		if (inCode) {
			html.append("</code></pre>");
		}
		flushParagraph(html, paragraph);
		closeList(html, openList);
		return html.toString();
	}

	private static void flushParagraph(StringBuilder html, StringBuilder paragraph) {
		if (paragraph.length() > 0) {
			html.append("<p>").append(paragraph).append("</p>");
			paragraph.setLength(0);
		}
	}

	private static String closeList(StringBuilder html, String openList) {
		if (openList != null) {
			html.append("</").append(openList).append('>');
		}
		return null;
	}

	private static String inline(String text) {
		String s = StringEscapeUtils.escapeHtml4(text);
		s = replace(CODE, s, m -> "<code>" + m.group(1) + "</code>");
		s = replace(LINK, s, m -> {
			String url = StringEscapeUtils.unescapeHtml4(m.group(2));
			if (!SAFE_URL.matcher(url).matches()) {
				return m.group(1);
			}
			return "<a href=\"" + StringEscapeUtils.escapeHtml4(url) + "\">" + m.group(1) + "</a>";
		});
		s = replace(BOLD, s, m -> "<b>" + (m.group(1) != null ? m.group(1) : m.group(2)) + "</b>");
		s = replace(ITALIC, s, m -> "<i>" + (m.group(1) != null ? m.group(1) : m.group(2)) + "</i>");
		return s;
	}

	private static String replace(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
		Matcher m = p.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
