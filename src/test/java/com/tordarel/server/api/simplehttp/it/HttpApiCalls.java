package com.tordarel.server.api.simplehttp.it;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.api.simplehttp.Operation2;

/**
 * Calls a simple HTTP API operation the way SimpleHttpServlet hands a request on once its licence
 * and CSRF checks pass: the request, the collected parameters and the session token.
 */
final class HttpApiCalls {

	private HttpApiCalls() {
	}

	/** The web application context the servlet builds its operations with. */
	static WebApplicationContext webContext() {
		// The root context that ServletHarness attaches, whose parent is the running server's
		// context.
		return WebApplicationContextUtils.getRequiredWebApplicationContext(ServletHarness.webContext());
	}

	/**
	 * nameValues alternate name and value. Repeating a name adds another value to it.
	 */
	static MockHttpServletRequest request(String operation, String token, String... nameValues) {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/simpleHttpApi/" + operation, token);
		for (int i = 0; i < nameValues.length; i += 2) {
			request.addParameter(nameValues[i], nameValues[i + 1]);
		}
		return request;
	}

	static MockHttpServletResponse handle(Operation2 operation, MockHttpServletRequest request, String token) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		operation.handle(request, response, parameters(request), token);
		return response;
	}

	static MockHttpServletResponse handle(Operation2 operation, String token, String... nameValues) throws Exception {
		// The request URI ends with the operation's own name.
		return handle(operation, request(operation.getName(), token, nameValues), token);
	}

	/** One value as a String, several as a List, as the servlet collects them. */
	private static Map<String, Object> parameters(MockHttpServletRequest request) {
		Map<String, Object> parameters = new HashMap<>();
		// A single value stays a String. Several become an unmodifiable List in request order.
		request.getParameterMap().forEach((name, values) -> parameters.put(name, values.length > 1 ? List.of(values) : values[0]));
		return parameters;
	}
}
