/*
 * Checks that web.xml maps the OAuth2 callback path to the OAuth2Callback servlet. It then sends
 * that servlet, through the harness, a GET whose state belongs to no authorisation that was ever
 * started.
 */
package com.tordarel.server.oauth2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.web.WebXml;

/** The OAuth2 authorisation-code callback is served where the redirect URL points. */
public class OAuth2CallbackServletTest {

	@Test
	public void callbackPathIsServedAndAnUnknownStateGetsTheManagersFailure() throws Exception {
		assertEquals("OAuth2Callback", WebXml.servletFor(OAuth2Manager.CALLBACK_SERVLET_PATH));

		OAuth2CallbackServlet servlet = ServletHarness.init(new OAuth2CallbackServlet());
		MockHttpServletRequest request = new MockHttpServletRequest(ServletHarness.webContext(), "GET", "/clover/oauth2");
		request.addParameter("state", "no-such-state");
		request.addParameter("code", "some-code");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// The unknown state gives a 400 with the manager's message as the body, not a redirect and
		// not a server error.
		assertEquals(400, response.getStatus());
		assertEquals("Unknown OAuth callback, try to authorize your connection again", response.getContentAsString());
	}
}
