package com.tordarel.server.api.sandbox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.tordarel.server.TestServer;
import com.tordarel.server.filter.AuthenticationFilter;

/**
 * Hands servlets the started server the way the container does: a servlet config over
 * {@link TestServer#servletContext()} whose root web application context resolves the beans of the
 * running server, and requests carrying the session token where AuthenticationFilter stores it.
 */
public final class ServletHarness {

	/**
	 * Built once and shared by every test in the JVM; the synchronized webContext() guards it.
	 */
	private static ServletContext webContext;

	private ServletHarness() {
	}

	/** The server's servlet context with the running Spring context as its root web context. */
	public static synchronized ServletContext webContext() {
		if (webContext == null) {
			ServletContext embedded = TestServer.servletContext();
			StaticWebApplicationContext wac = new StaticWebApplicationContext();
			// The running server's context is the parent, so bean lookups fall through to the
			// server's beans.
			wac.setParent(TestServer.start());
			wac.setServletContext(embedded);
			// Refreshed before it is handed out, because Spring does not serve beans from a
			// context that has not been refreshed.
			wac.refresh();
			// Only getAttribute for the root web context key answers wac. Every other call goes to
			// the embedded context unchanged.
			webContext = (ServletContext) Proxy.newProxyInstance(ServletHarness.class.getClassLoader(),
					new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
						if (method.getName().equals("getAttribute")
								&& WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(args[0])) {
							return wac;
						}
						try {
							return method.invoke(embedded, args);
						} catch (InvocationTargetException e) {
							// Unwraps the reflection wrapper, so callers see the embedded
							// context's own exception.
							throw e.getCause();
						}
					});
		}
		return webContext;
	}

	/** Initialises the servlet with a config over {@link #webContext()}. */
	public static <T extends Servlet> T init(T servlet) throws ServletException {
		servlet.init(new MockServletConfig(webContext()));
		return servlet;
	}

	/** A request as it reaches the servlet after AuthenticationFilter stored the token. */
	public static MockHttpServletRequest request(String method, String uri, String sessionToken) {
		MockHttpServletRequest request = new MockHttpServletRequest(webContext(), method, uri);
		AuthenticationFilter.storeSessionToken(request, sessionToken, false);
		return request;
	}
}
