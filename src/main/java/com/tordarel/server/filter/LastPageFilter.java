package com.tordarel.server.filter;

import com.tordarel.server.web.gui.MenuController.Section;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Remembers in the HTTP session the GUI section a user opened last (GET requests whose URI
 * matches a menu section), so the default navigation can return the user there.
 */
public class LastPageFilter extends HttpFilterBase {

	public static final String LAST_SECTION_ATTR = "server.lastVisitedSection";

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Only GET requests count, so a form post to a section URI leaves the remembered section
		// unchanged.
		if ("GET".equals(request.getMethod())) {
			Section section = findSection(request.getRequestURI());
			if (section != null) {
				// getSession(false) never creates a session, so an anonymous visitor leaves
				// nothing behind; only an existing session records the section.
				HttpSession session = request.getSession(false);
				if (session != null) {
					session.setAttribute(LAST_SECTION_ATTR, section.name());
				}
			}
		}
		// The request always continues, whether or not a section was recorded.
		chain.doFilter(request, response);
	}

	private static Section findSection(String uri) {
		if (uri == null) {
			return null;
		}
		// The first matching section wins, in the order Section declares its constants.
		for (Section section : Section.values()) {
			if (section.matchesUri(uri)) {
				return section;
			}
		}
		return null;
	}

	/**
	 * @return the section the user of the request's session opened last, or null
	 */
	public static Section getLastVisitedSection(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		HttpSession session = request.getSession(false);
		Object name = session == null ? null : session.getAttribute(LAST_SECTION_ATTR);
		if (name == null) {
			return null;
		}
		// A stored name that is no longer a Section constant yields null instead of an exception.
		try {
			return Section.valueOf(name.toString());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
