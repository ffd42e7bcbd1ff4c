/*
 * Each test initialises a fresh servlet through ServletHarness, sends one request under an
 * administrator session, and reads the status, the header and the body from the mock response.
 */
package com.tordarel.server.api.simplehttp.it;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.Msg;
import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.api.simplehttp.SimpleHttpServlet;
import com.tordarel.server.security.LicenseModules;

/**
 * At the servlet: without the simple HTTP API licence module every operation is refused with
 * the server's licence message, before the operation is even looked up.
 */
public class SimpleHttpServletTest {

	/**
	 * Builds the expected body the same way the server does: the unlicensed-module message filled
	 * in with the title of the simple HTTP API module.
	 */
	private static String licenceMessage() {
		return Msg.getMsg("MSG_KEY_LICENSE_UNLICENCED_MODULE", LicenseModules.simpleHttpApi.getTitle());
	}

	@Test
	public void operationIsRefusedWithoutLicence() throws Exception {
		SimpleHttpServlet servlet = ServletHarness.init(new SimpleHttpServlet());
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(ServletHarness.request("GET", "/clover/simpleHttpApi/sandbox_list", TestServer.login()), response);
		assertEquals(500, response.getStatus());
		// The status is also repeated as text in a status-code header.
		assertEquals("500", response.getHeader("status-code"));
		assertEquals(licenceMessage(), response.getContentAsString());
	}

	@Test
	public void unknownOperationPostedIsRefusedWithoutLicenceToo() throws Exception {
		SimpleHttpServlet servlet = ServletHarness.init(new SimpleHttpServlet());
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A POST to an operation name that does not exist still gets the licence message, not an
		// unknown-operation error.
		servlet.service(ServletHarness.request("POST", "/clover/simpleHttpApi/no_such_operation", TestServer.login()), response);
		assertEquals(500, response.getStatus());
		assertEquals(licenceMessage(), response.getContentAsString());
	}
}
