/*
 * Both tests use the shared test server's facade with an admin token and expect refusals: an error
 * response for the connectors, and an exception for the OAuth2 URL.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.SslConfiguration;

/**
 * Connection settings the facade refuses: an HTTPS connector without a key store or a name,
 * a generic OAuth2 connection without server URLs.
 */
public class ConnectionSettingsFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	@Test
	public void httpsConnectorWithoutKeyStoreOrNameIsNotStored() {
		String token = TestServer.login();
		SslConfiguration connector = new SslConfiguration();
		connector.setName("facade-no-key-store");
		// A fixed port serves as a marker for the last check, which confirms that neither attempt
		// stored anything.
		connector.setPort(18743);
		connector.setEnabled(false);
		connector.setKeyStorePath(TestServer.home() + "/no-such.jks");
		connector.setKeyStorePassword("secret");
		// First refusal: the key store file does not exist under the server home.
		assertTrue(facade.createSslConfiguration(token, connector).isError());
		// Second refusal: the name is empty and there is no key store path at all.
		connector.setName("");
		connector.setKeyStorePath(null);
		assertTrue(facade.createSslConfiguration(token, connector).isError());

		assertTrue(facade.getSslConfigurations(token).stream().noneMatch(c -> c.getPort() == 18743));
	}

	@Test
	public void genericOAuth2ConnectionWithoutUrlsIsRefused() {
		Properties connection = new Properties();
		connection.setProperty("clientId", "facade-client");
		try {
			// The properties hold only a client id, with no authorization or token server URLs.
			facade.generateOAuth2AuthorizationUrl(TestServer.login(), "server://smtp", connection);
			fail("a generic provider without server URLs must be refused");
		} catch (IllegalArgumentException expected) {
			assertEquals("A generic OAuth2 provider needs the authorization server URL and the token server URL", expected.getMessage());
		}
	}
}
