/*
 * Exercises the SOAP-tunnelled JDBC adapter against a running test server, using a session token
 * from TestServer.login. Each test builds the adapter with adapter(), which sets the
 * webServiceContext field a JAX-WS runtime would inject. One test checks that a fresh session
 * lists no adapters and that creating one from empty Properties ends in an SqlFault_Exception. The
 * other checks that an unknown token is refused with a CloverSecurityException.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.wsjdbc.WsJdbcAdapterImpl;
import com.tordarel.server.api.wsjdbc.generated.Properties;
import com.tordarel.server.api.wsjdbc.generated.SqlFault_Exception;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;

/**
 * The SOAP-tunnelled JDBC adapter as the JAX-WS runtime creates it, with the call context
 * injected, reaching the server's beans through the servlet context.
 */
public class WsJdbcAdapterTest {

	private static WsJdbcAdapterImpl adapter() {
		WsJdbcAdapterImpl adapter = new WsJdbcAdapterImpl();
		// The adapter is made with new rather than by the runtime, so the injected field is set by
		// reflection before any call.
		ReflectionTestUtils.setField(adapter, "webServiceContext", SoapCalls.callContext());
		return adapter;
	}

	@Test
	public void sessionSeesNoAdaptersAndConnectionWithoutUrlIsRefused() throws Exception {
		WsJdbcAdapterImpl adapter = adapter();
		String token = TestServer.login();
		assertTrue(adapter.getAdaptersStats(token).isEmpty());
		try {
			adapter.createAdapter(token, new Properties());
			fail("an adapter without a database was created");
		} catch (SqlFault_Exception e) {
			assertEquals("Connection ID has neither dbURL nor jndiName", e.getMessage());
		}
	}

	@Test
	public void badTokenIsRefused() throws Exception {
		try {
			adapter().getAdaptersStats("no-such-token");
			fail("an unknown token was accepted");
		} catch (CloverSecurityException e) {
			assertEquals("Invalid session token", e.getMessage());
		}
	}
}
