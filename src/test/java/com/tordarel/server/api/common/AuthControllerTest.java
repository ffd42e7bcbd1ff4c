package com.tordarel.server.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.concurrent.ExecutorService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.tordarel.server.TestServer;
import com.tordarel.server.catalog.DataCatalogManager;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.filter.AuthenticationFilter;

/**
 * Session endpoints (job D1) of AuthController wired with the started server's facade: a logout
 * ends the server session and the HTTP session and redirects only to a local target. (POST /login
 * is left out: it fails for every caller, see the report.)
 */
public class AuthControllerTest {

	private static MockMvc mvc;
	private static ServerFacadeInternal facade;

	@BeforeClass
	public static void setUp() {
		facade = TestServer.bean("serverFacade", ServerFacadeInternal.class);
		AuthController controller = new AuthController();
		controller.setServerFacade(facade);
		controller.setDataCatalog(TestServer.bean("dataCatalog", DataCatalogManager.class));
		controller.setThreadPool(TestServer.bean("threadPool", ExecutorService.class));
		mvc = MockMvcBuilders.standaloneSetup(controller).build();
	}

	@Test
	public void logoutEndsTheSessionAndRedirectsToALocalTarget() throws Exception {
		String token = TestServer.login();
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(AuthenticationFilter.TOKEN_ATTR, token);

		MockHttpServletResponse logout = mvc.perform(get("/logout").param("redirectTo", "/gui")
				.session(session).requestAttr(AuthenticationFilter.REQUEST_TOKEN_ATTR, token)).andReturn().getResponse();
		assertEquals(302, logout.getStatus());
		assertEquals("/gui", logout.getRedirectedUrl());
		assertTrue(session.isInvalid());
		try {
			facade.getUser(token);
			fail("the logged-out token must be refused");
		} catch (CloverSecurityException expected) {
		}
	}

	@Test
	public void logoutRedirectsAForeignTargetToTheApplicationRoot() throws Exception {
		MockHttpServletResponse logout = mvc.perform(get("/logout").param("redirectTo", "https://evil.example.com/"))
				.andReturn().getResponse();
		assertEquals(302, logout.getStatus());
		assertEquals("/", logout.getRedirectedUrl());
	}
}
