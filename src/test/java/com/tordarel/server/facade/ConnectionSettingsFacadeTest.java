package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;

/**
 * Connection settings the facade refuses: a generic OAuth2 connection without server URLs (issue
 * 37.4).
 */
public class ConnectionSettingsFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	@Test
	public void genericOAuth2ConnectionWithoutUrlsIsRefused() {
		Properties connection = new Properties();
		connection.setProperty("clientId", "facade-client");
		try {
			facade.generateOAuth2AuthorizationUrl(TestServer.login(), "server://smtp", connection);
			fail("a generic provider without server URLs must be refused");
		} catch (IllegalArgumentException expected) {
			assertEquals("A generic OAuth2 provider needs the authorization server URL and the token server URL", expected.getMessage());
		}
	}
}
