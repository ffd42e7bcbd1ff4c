/*
 * Runs GUI request handling on mock servlet objects: per-session numbering by the sequence filter,
 * the login controller's home action with and without a request token, and the section the
 * last-page filter records for an opened app. Filters run in a MockFilterChain that ends in an
 * empty HttpServlet. The controller reads the request bound to RequestContextHolder, and the
 * @After method clears that binding.
 */
package com.tordarel.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.tordarel.server.TestServer;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.filter.LastPageFilter;
import com.tordarel.server.filter.RequestSequenceFilter;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.MenuController.Section;

/** GUI requests: numbered for MessagesBean; the GUI's home and its views. */
public class GuiRequestsTest {

	@After
	public void unbindRequest() {
		// Request attributes are bound to the thread, so without this reset a request bound in one
		// test stays visible to later tests on the same thread.
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Sends one POST through the sequence filter alone, with the given session, and returns the
	 * number it stored. Two calls with one session show how the counter advances.
	 */
	private static Object number(MockHttpSession session) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clover/gui/security.jsf");
		request.setSession(session);
		new MockFilterChain(new javax.servlet.http.HttpServlet() {
			private static final long serialVersionUID = 1L;
		}, new RequestSequenceFilter()).doFilter(request, new MockHttpServletResponse());
		// the attribute MessagesBean.getRequestSequenceNumber reads
		return request.getAttribute("clover.requestSequenceNumber");
	}

	@Test
	public void guiRequestsOfASessionAreNumberedInOrder() throws Exception {
		assertTrue(WebXml.filtersFor("/gui/security.jsf").contains("RequestSequence"));
		assertTrue(WebXml.filtersFor("/gui/dashboard").contains("RequestSequence"));
		MockHttpSession session = new MockHttpSession();
		Long first = (Long) number(session);
		Long second = (Long) number(session);
		assertTrue(first + " " + second, second > first);
		// A fresh session gets the same number the first session started with, so the count is
		// kept per session.
		assertEquals(first, number(new MockHttpSession()));
	}

	@Test
	public void guiHomeOpensTheUsersStartPageAndViewsAreRendered() {
		assertEquals("Faces", WebXml.servletFor("/gui/users.xml"));
		LoginController login = TestServer.bean("loginController", LoginController.class);

		// The bound request carries no authentication token, so actionHome gives no outcome.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", "/clover/gui/")));
		assertNull(login.actionHome());

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/gui/");
		// Once the request carries a logged token, home redirects to the monitoring dashboard
		// view.
		request.setAttribute(AuthenticationFilter.REQUEST_TOKEN_ATTR, TestServer.login());
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		assertEquals(Section.monitoring_ops_dashboard.getViewIdWithRedirect(), login.actionHome());
	}

	@Test
	public void openedAppIsRememberedAsItsOwnSection() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/data-manager");
		request.setSession(new MockHttpSession());
		new MockFilterChain(new javax.servlet.http.HttpServlet() {
			private static final long serialVersionUID = 1L;
		}, new LastPageFilter()).doFilter(request, new MockHttpServletResponse());
		assertEquals(Section.apps_dataManager, LastPageFilter.getLastVisitedSection(request));
	}
}
