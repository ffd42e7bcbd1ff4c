/*
 * Builds the filter the way a servlet container would. A dynamic proxy stands in for the facade
 * and answers only the configuration lookup. A checker is registered under its bean name in a
 * static web application context, and that context is published as the servlet context's root
 * before init. Each test sends a POST to a REST path and reads whether the mock chain received it.
 * A null setting leaves the property out of the map, which is how the unconfigured case is built.
 */
package com.tordarel.server.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.security.CsrfChecker;

/**
 * CSRF protection of the GUI and API calls: with security.csrf.protection.enabled a
 * request needs the X-Requested-By header or the session's CSRF token; refused ones get 400.
 */
public class CsrfFilterTest {

	/** The filter as the container runs it: its checker bean comes from the web application context. */
	private static CsrfFilter filter(String protectionEnabled) throws Exception {
		Map<String, String> config = new HashMap<>();
		if (protectionEnabled != null) {
			config.put("security.csrf.protection.enabled", protectionEnabled);
		}
		// Any facade method other than getConfigProperties throws, so the test fails if the
		// checker needs more than the configuration.
		ServerFacade facade = (ServerFacade) Proxy.newProxyInstance(CsrfFilterTest.class.getClassLoader(),
				new Class<?>[] { ServerFacade.class }, (proxy, method, args) -> {
					if (method.getName().equals("getConfigProperties")) {
						return config;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		CsrfChecker checker = new CsrfChecker();
		checker.setServerFacade(facade);

		MockServletContext servletContext = new MockServletContext();
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(servletContext);
		// The context is refreshed before the checker singleton is registered.
		context.refresh();
		context.getBeanFactory().registerSingleton(CsrfChecker.BEAN_NAME, checker);
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);

		CsrfFilter filter = new CsrfFilter();
		// Init runs only after the context is published under the root attribute, which is where
		// the checker is looked up.
		filter.init(new MockFilterConfig(servletContext));
		return filter;
	}

	private static MockHttpServletRequest post() {
		return new MockHttpServletRequest("POST", "/clover/api/rest/v1/executions");
	}

	/**
	 * Returns true when the chain received the request; a refused request must also have answered
	 * 400, or the assertion fails.
	 */
	private static boolean passes(CsrfFilter filter, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// The mock chain holds no request unless the filter passed it on.
		if (chain.getRequest() == null) {
			assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.getStatus());
			return false;
		}
		return true;
	}

	@Test
	public void withProtectionOnABareRequestIsRefused() throws Exception {
		assertEquals(false, passes(filter("true"), post()));
	}

	@Test
	public void requestedByHeaderIsEnough() throws Exception {
		MockHttpServletRequest request = post();
		// Only this header is added, with no session or token.
		request.addHeader("X-Requested-By", "gui");

		assertEquals(true, passes(filter("true"), request));
	}

	@Test
	public void tokenMustMatchTheSessionToken() throws Exception {
		CsrfFilter filter = filter("true");
		MockHttpSession session = new MockHttpSession();
		// The session stores the token under the same name the request parameter uses.
		session.setAttribute("csrftoken", "s3cret");

		MockHttpServletRequest good = post();
		good.setSession(session);
		good.addParameter("csrftoken", "s3cret");
		assertEquals(true, passes(filter, good));

		MockHttpServletRequest forged = post();
		forged.setSession(session);
		forged.addParameter("csrftoken", "guess");
		assertEquals(false, passes(filter, forged));

		MockHttpServletRequest noSession = post();
		noSession.addParameter("csrftoken", "s3cret");
		// A matching parameter without a session is refused, so the token is compared with the
		// session's value, not merely required to be present.
		assertEquals(false, passes(filter, noSession));
	}

	@Test
	public void withoutTheSettingNothingIsChecked() throws Exception {
		assertEquals(true, passes(filter(null), post()));
	}
}
