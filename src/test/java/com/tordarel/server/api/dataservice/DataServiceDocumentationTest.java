/*
 * Calls RestJobDocumentationServlet directly through ServletHarness with a logged-in request and
 * checks three fragments of its HTML: the swagger link, the curl user of the administrator, and
 * the groupBy checkbox, which is checked and carried into the link.
 */
package com.tordarel.server.api.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;

/**
 * The data service documentation page (/data-service-doc) is rendered from the template
 * /WEB-INF/doc_templates/dataServiceDoc.html and points to the swagger file.
 */
public class DataServiceDocumentationTest {

	@Test
	public void listingPageIsRenderedFromTheTemplate() throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/data-service-doc/", TestServer.login());
		// No container maps the URL here, so the context path, servlet path and path info are set
		// by hand. The mock request's default host and port, localhost and 80, appear in the
		// expected link.
		request.setContextPath("/clover");
		request.setServletPath(RestJobDocumentationServlet.SERVLET_PATH);
		request.setPathInfo("/");
		request.addParameter("groupBy", "true");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletHarness.init(new RestJobDocumentationServlet()).service(request, response);

		assertEquals(response.getErrorMessage(), 200, response.getStatus());
		String page = response.getContentAsString();
		assertTrue(page, page.contains("href=\"http://localhost:80/clover/data-service-swagger?groupBy=true\""));
		assertTrue(page, page.contains("data-curl-user=\"-u clover\""));
		assertTrue(page, page.contains("name=\"groupBy\" value=\"true\" onchange=\"this.form.submit()\" checked>"));
	}
}
