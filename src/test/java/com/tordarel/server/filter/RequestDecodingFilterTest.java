/*
 * Passes two POST requests through the filter and reads a parameter from the request the chain
 * received. The first has a URL-encoded body whose percent-escaped UTF-8 bytes must decode to an
 * accented character. The second is multipart, with its field already set as a parameter, as a
 * container would have parsed it.
 */
package com.tordarel.server.filter;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Request decoding in front of every servlet: form bodies are read by the filter, multipart form
 * fields (GUI uploads, configuration import) as the container parsed them.
 */
public class RequestDecodingFilterTest {

	private static HttpServletRequest decoded(MockHttpServletRequest request) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		new RequestDecodingFilter().doFilter(request, new MockHttpServletResponse(), chain);
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	public void formAndMultipartFieldsReachTheServlet() throws Exception {
		MockHttpServletRequest form = new MockHttpServletRequest("POST", "/gui/sandboxes");
		form.setContentType("application/x-www-form-urlencoded");
		form.setContent("name=caf%C3%A9".getBytes("UTF-8"));
		// %C3%A9 are the UTF-8 bytes of é, so reading them as UTF-8 gives café, while another
		// charset would give two wrong characters.
		assertEquals("café", decoded(form).getParameter("name"));

		MockHttpServletRequest multipart = new MockHttpServletRequest("POST", "/gui/sandboxes");
		multipart.setContentType("multipart/form-data; boundary=x");
		// No body is set, only the parameter, so the check passes only if the filter keeps
		// parameters the container already parsed.
		multipart.addParameter("name", "uploaded");
		assertEquals("uploaded", decoded(multipart).getParameter("name"));
	}
}
