/*
 * Logs in through the SOAP service and checks the returned Session and the server information
 * calls that take its token. It also checks the refusals for a wrong password, a logged-out token
 * and a made-up token. Login reports failure through the Session's message, while a call made with
 * a bad token throws CloverSecurityException.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.Session;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;

/** The Designer's session and server information over the SOAP service. */
public class SoapSessionTest {

	@Test
	public void loginOpensSessionThatReadsServerInfo() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		Session session = ws.login(TestServer.ADMIN, TestServer.ADMIN, "en");
		// The session's message is used as the assertion text, so a failed login shows its reason.
		assertNotNull(session.getMessage(), session.getSessionToken());
		assertEquals(TestServer.ADMIN, session.getUserName());

		String token = session.getSessionToken();
		assertEquals("ping", ws.echo("ping"));
		// The version string given over SOAP must equal the facade's.
		assertEquals(TestServer.facade().getCloverVersion(), ws.getCloverVersion());
		// The test server runs as a single node, not as a cluster.
		assertFalse(ws.isCluster(token));
		assertNotNull(ws.getTimeZone(token));
		assertNotNull(ws.getServerPlatform(token));
	}

	/** A wrong password answers the facade's refusal as the session's text, no token. */
	@Test
	public void wrongPasswordAnswersRefusalText() {
		Session session = SoapCalls.service().login(TestServer.ADMIN, "wrong", "en");
		assertNull(session.getSessionToken());
		// The message carries the refusal text inside square brackets.
		assertEquals("[Login refused: Invalid user name or password]", session.getMessage());
	}

	@Test
	public void loggedOutTokenIsRefused() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// After logout, the same token is rejected like an unknown one, with the same message.
		ws.logout(token);
		try {
			ws.getSandboxes(token);
			fail("a logged out session was accepted");
		} catch (CloverSecurityException e) {
			assertEquals("Invalid session token", e.getMessage());
		}
	}

	@Test
	public void badTokenIsRefused() {
		try {
			SoapCalls.service().getSandboxes("no-such-token");
			fail("an unknown token was accepted");
		} catch (CloverSecurityException e) {
			assertEquals("Invalid session token", e.getMessage());
		}
	}
}
