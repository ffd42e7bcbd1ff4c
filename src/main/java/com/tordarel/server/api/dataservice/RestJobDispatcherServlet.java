/*
 * Forwards every data service HTTP request to the restJobDispatcher bean, together with the
 * caller's session token. Only HEAD goes through the standard servlet handling.
 */
package com.tordarel.server.api.dataservice;

import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.dataservice.RestJobDispatcher;
import com.tordarel.server.filter.AuthenticationFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that passes data service requests to the REST job dispatcher bean.
 *
 */
@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class RestJobDispatcherServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = 1L;

	public static final String SERVLET_PATH = "/data-service";

	private static final String HEAD_METHOD = "HEAD";

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		dispatchRequest(req, resp);
	}

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// HEAD goes to the inherited doHead, which runs doGet with the body suppressed, so it
		// still reaches the dispatcher. GET, POST, PUT and any other method skip HttpServlet's
		// per-method routing.
		if (HEAD_METHOD.equals(req.getMethod())) {
			doHead(req, resp);
		} else {
			dispatchRequest(req, resp);
		}
	}

	private void dispatchRequest(final HttpServletRequest request, final HttpServletResponse response) {
		// The bean is looked up from the application context on every request, not kept in a
		// field.
		RestJobDispatcher dispatcher = getApplicationContext().getBean("restJobDispatcher", RestJobDispatcher.class);
		dispatcher.execute(request, response, AuthenticationFilter.getSessionToken(request));
	}
}
