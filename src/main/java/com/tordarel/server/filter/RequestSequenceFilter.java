package com.tordarel.server.filter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.util.WebUtils;

/**
 * Numbers the GUI requests of an HTTP session: each request gets the next number of its session in
 * the request attribute {@value #REQUEST_SEQUENCE_NUMBER_ATTR}, by which MessagesBean keeps the
 * messages of the last requests apart (oldest first).
 */
public class RequestSequenceFilter extends AbstractHttpFilter {

	public static final String REQUEST_SEQUENCE_NUMBER_ATTR = "clover.requestSequenceNumber";

	/** session attribute holding the counter of the session's requests */
	static final String SEQUENCE_ATTR = RequestSequenceFilter.class.getName() + ".sequence";

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// A request that already carries a number keeps it if it passes through this filter again.
		if (request.getAttribute(REQUEST_SEQUENCE_NUMBER_ATTR) == null) {
			// getSession() creates a session when none exists; the counter starts at 0, so the
			// first request of a session gets 1.
			request.setAttribute(REQUEST_SEQUENCE_NUMBER_ATTR, sequence(request.getSession()).incrementAndGet());
		}
		chain.doFilter(request, response);
	}

	private static AtomicLong sequence(HttpSession session) {
		// The session mutex stops two concurrent first requests from creating two counters;
		// incrementing needs no lock because the counter is atomic.
		synchronized (WebUtils.getSessionMutex(session)) {
			AtomicLong sequence = (AtomicLong) session.getAttribute(SEQUENCE_ATTR);
			if (sequence == null) {
				sequence = new AtomicLong();
				session.setAttribute(SEQUENCE_ATTR, sequence);
			}
			return sequence;
		}
	}

}
