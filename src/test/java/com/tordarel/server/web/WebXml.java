/*
 * Parses the project's web.xml once, lazily, and answers which filters and which servlet a
 * context-relative path reaches under the container's matching rules. Mapping elements are
 * flattened into name and pattern pairs in document order, one pair per url-pattern. The public
 * lookups filter, deduplicate or rank those pairs, and matches decides a single pattern against a
 * path.
 */
package com.tordarel.server.web;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The filter and servlet mappings of src/main/webapp/WEB-INF/web.xml, matched as the container matches them. */
public final class WebXml {

	/**
	 * The cached parse shared by all lookups, set once under the lock in doc().
	 */
	private static Document doc;

	private WebXml() {
	}

	private static synchronized Document doc() {
		if (doc == null) {
			try {
				// The path is relative to the working directory; parse failures are rethrown as
				// IllegalStateException.
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return doc;
	}

	private static List<String[]> mappings(String element, String nameElement) {
		List<String[]> result = new ArrayList<>();
		NodeList nodes = doc().getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element mapping = (Element) nodes.item(i);
			// The first name element names the mapping, so a mapping with three url-patterns
			// yields three pairs under that name.
			String name = mapping.getElementsByTagName(nameElement).item(0).getTextContent().trim();
			NodeList patterns = mapping.getElementsByTagName("url-pattern");
			for (int j = 0; j < patterns.getLength(); j++) {
				result.add(new String[] { name, patterns.item(j).getTextContent().trim() });
			}
		}
		return result;
	}

	/** @return the url patterns of the filter, in web.xml order */
	public static String[] filterPatterns(String filterName) {
		return mappings("filter-mapping", "filter-name").stream().filter(m -> m[0].equals(filterName)).map(m -> m[1]).toArray(String[]::new);
	}

	/** @return the filters a request of the context-relative path passes, in chain order */
	public static List<String> filtersFor(String path) {
		List<String> result = new ArrayList<>();
		for (String[] mapping : mappings("filter-mapping", "filter-name")) {
			// A filter that several matching patterns reach is listed once, at the position of its
			// first matching mapping.
			if (matches(mapping[1], path) && !result.contains(mapping[0])) {
				result.add(mapping[0]);
			}
		}
		return result;
	}

	/** @return the servlet serving the path (exact, longest prefix, then extension match) */
	public static String servletFor(String path) {
		String best = null;
		int bestRank = -1;
		for (String[] mapping : mappings("servlet-mapping", "servlet-name")) {
			String pattern = mapping[1];
			int rank = pattern.equals(path) ? Integer.MAX_VALUE
					: pattern.endsWith("/*") && matches(pattern, path) ? pattern.length()
					: pattern.startsWith("*.") && matches(pattern, path) ? 0 : -1;
			if (rank > bestRank) {
				best = mapping[0];
				bestRank = rank;
			}
		}
		return best;
	}

	/** @return the servlet element of the name */
	public static Element servlet(String name) {
		NodeList nodes = doc().getElementsByTagName("servlet");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element servlet = (Element) nodes.item(i);
			if (servlet.getElementsByTagName("servlet-name").item(0).getTextContent().trim().equals(name)) {
				return servlet;
			}
		}
		return null;
	}

	private static boolean matches(String pattern, String path) {
		if (pattern.endsWith("/*")) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			return path.equals(prefix) || path.startsWith(prefix + "/");
		}
		if (pattern.startsWith("*.")) {
			// substring(1) keeps the dot, so *.jsf becomes .jsf and matches any path ending in it.
			return path.endsWith(pattern.substring(1));
		}
		return pattern.equals(path);
	}
}
