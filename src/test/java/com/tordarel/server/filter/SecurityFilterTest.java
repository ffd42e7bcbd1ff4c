/*
 * Runs single requests with a given method and servlet path under the /clover context through one
 * shared filter instance. Each test checks both the response and whether the mock chain received
 * the request. Requests that pass get the frame-denial header, and refused ones get 405 and go no
 * further. The upload path reverses the method rule, taking PUT and refusing POST.
 */
package com.tordarel.server.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The method and framing rules every request passes: GET/POST only, PUT only under
 * /upload (raw upload), X-Frame-Options DENY on what passes.
 */
public class SecurityFilterTest {

	private final SecurityFilter filter = new SecurityFilter();

	private MockFilterChain run(String method, String servletPath, MockHttpServletResponse response) throws Exception {
		// The URI is the context path plus the servlet path, and both are set explicitly because
		// the mock does not derive them from the URI.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/clover" + servletPath);
		request.setContextPath("/clover");
		request.setServletPath(servletPath);
		MockFilterChain chain = new MockFilterChain();
		// The response is supplied by the caller so its headers and status can be read after the
		// call.
		filter.doFilter(request, response, chain);
		return chain;
	}

	@Test
	public void getAndPostPassWithFramingDenied() throws Exception {
		for (String method : new String[] { "GET", "POST" }) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertNotNull(method, run(method, "/gui/login.jsf", response).getRequest());
			assertEquals("DENY", response.getHeader("X-Frame-Options"));
		}
	}

	@Test
	public void otherMethodsAreRefusedOutsideUpload() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = run("PUT", "/api/rest/v1/sandboxes", response);

		assertEquals(HttpServletResponse.SC_METHOD_NOT_ALLOWED, response.getStatus());
		assertNull("the refused request must not go on", chain.getRequest());
	}

	@Test
	public void uploadPathTakesPutOnly() throws Exception {
		MockHttpServletResponse put = new MockHttpServletResponse();
		assertNotNull(run("PUT", "/upload/sandbox/data.csv", put).getRequest());
		assertEquals("DENY", put.getHeader("X-Frame-Options"));

		MockHttpServletResponse post = new MockHttpServletResponse();
		// POST, which passes on other paths, is refused on the upload path.
		assertNull(run("POST", "/upload/sandbox/data.csv", post).getRequest());
		assertEquals(HttpServletResponse.SC_METHOD_NOT_ALLOWED, post.getStatus());
	}
}
