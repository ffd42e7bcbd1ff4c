package com.tordarel.server.api.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tordarel.server.web.WebXml;

/**
 * Multipart uploads of the REST API: the container parses multipart requests
 * only for a servlet with a multipart configuration, so the api servlet that serves /api/rest/v1
 * has one.
 */
public class ApiMultipartTest {

	@Test
	public void apiServletAcceptsMultipartRequests() {
		// Every path under /api/rest/v1 maps to the "api" servlet; the sandbox zip upload is a
		// multipart request.
		assertEquals("api", WebXml.servletFor("/api/rest/v1/sandboxes/s/zip"));
		assertEquals(1, WebXml.servlet("api").getElementsByTagName("multipart-config").getLength());
	}
}
