/*
 * Drives AuthController through a standalone MockMvc wired with beans of the shared test server,
 * so logins, logouts and password changes reach the real facade and user store. A standalone setup
 * runs no servlet filters, so tests that need a logged-in user put the token by hand both in the
 * session attribute TOKEN_ATTR and in the request attribute REQUEST_TOKEN_ATTR. Tokens come from
 * the /login endpoint itself or from TestServer.login. The controller and facade are static and
 * shared by all tests; each test builds its own session.
 */
package com.tordarel.server.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordarel.server.TestServer;
import com.tordarel.server.catalog.DataCatalogManager;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.persistent.User;

/**
 * Session endpoints of AuthController wired with the started server's facade: a JSON login
 * answers the user and keeps its token in the HTTP session; a logout ends the server session and
 * the HTTP session and redirects only to a local target.
 */
public class AuthControllerTest {

	private static MockMvc mvc;
	private static ServerFacadeInternal facade;

	@BeforeClass
	public static void setUp() {
		// Starts the shared server on first use; the controller gets its facade, data catalog and
		// thread pool from the same Spring context.
		facade = TestServer.bean("serverFacade", ServerFacadeInternal.class);
		AuthController controller = new AuthController();
		controller.setServerFacade(facade);
		controller.setDataCatalog(TestServer.bean("dataCatalog", DataCatalogManager.class));
		controller.setThreadPool(TestServer.bean("threadPool", ExecutorService.class));
		mvc = MockMvcBuilders.standaloneSetup(controller).build();
	}

	@Test
	public void loginAnswersTheUserAndStoresTheTokenInTheSession() throws Exception {
		// The controller reads the user name from parameter u and the password from p.
		MvcResult login = mvc.perform(post("/login").param("u", TestServer.ADMIN).param("p", TestServer.ADMIN)).andReturn();
		// The response body is the failure message, so a failed login shows the controller's
		// answer.
		assertEquals(login.getResponse().getContentAsString(), 200, login.getResponse().getStatus());
		JsonNode data = new ObjectMapper().readTree(login.getResponse().getContentAsString()).get("data");
		assertEquals(TestServer.ADMIN, data.get("username").asText());
		assertEquals("Server Administrator", data.get("fullname").asText());
		assertTrue(data.get("permissions").size() > 0);

		// The token is read back from the session the mock request carried, which shows the login
		// stored it there.
		String token = AuthenticationFilter.getSessionTokenFromSession(login.getRequest());
		assertNotNull(token);
		// The stored token is a live server session that resolves to the administrator.
		assertEquals(TestServer.ADMIN, facade.getUser(token).getUsername());
	}

	@Test
	public void loginWithAWrongPasswordAnswersAnErrorAndNoToken() throws Exception {
		// Only the password differs from the successful login above.
		MvcResult login = mvc.perform(post("/login").param("u", TestServer.ADMIN).param("p", "wrong password")).andReturn();
		JsonNode error = new ObjectMapper().readTree(login.getResponse().getContentAsString()).get("error");
		assertNotNull(login.getResponse().getContentAsString(), error);
		assertTrue(error.get("message").asText().length() > 0);
		// A failed login must leave nothing in the session.
		assertNull(AuthenticationFilter.getSessionTokenFromSession(login.getRequest()));
	}

	@Test
	public void logoutEndsTheSessionAndRedirectsToALocalTarget() throws Exception {
		String token = TestServer.login();
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(AuthenticationFilter.TOKEN_ATTR, token);

		// The token goes in as a request attribute too, standing in for what the filter would set.
		MockHttpServletResponse logout = mvc.perform(get("/logout").param("redirectTo", "/gui")
				.session(session).requestAttr(AuthenticationFilter.REQUEST_TOKEN_ATTR, token)).andReturn().getResponse();
		assertEquals(302, logout.getStatus());
		assertEquals("/gui", logout.getRedirectedUrl());
		// Both ends of the logout are checked: the HTTP session is invalidated here, and the
		// server session is checked below.
		assertTrue(session.isInvalid());
		try {
			facade.getUser(token);
			fail("the logged-out token must be refused");
		} catch (CloverSecurityException expected) {
		}
	}

	@Test
	public void logoutRedirectsAForeignTargetToTheApplicationRoot() throws Exception {
		// No session is given; the absolute URL on a foreign host is replaced by the application
		// root "/".
		MockHttpServletResponse logout = mvc.perform(get("/logout").param("redirectTo", "https://evil.example.com/"))
				.andReturn().getResponse();
		assertEquals(302, logout.getStatus());
		assertEquals("/", logout.getRedirectedUrl());
	}

	/** /changepwd sets the own password of a logged-in plain user and administrator, and logs no password. */
	@Test
	public void changepwdSetsTheOwnPasswordOfALoggedInUser() throws Exception {
		String admin = TestServer.login();
		// Runs once as a plain user in all_users and once as an administrator.
		for (String group : new String[] { "all_users", "admin" }) {
			User user = new User();
			user.setUsername("changepwd-" + group);
			// The user is created first and then given its group by an update, using the
			// id-bearing bean the facade returns.
			user = facade.createUser(admin, user, "Old-pass-1", "test").getBean();
			user.setStandardGroups(Collections.singletonList(facade.findUserGroupByCode(group).getBean()));
			facade.updateUser(admin, user);
			// The user logs in itself, so /changepwd changes the password of its own account.
			String token = facade.login(user.getUsername(), "Old-pass-1", "test").getBean();
			MockHttpSession session = new MockHttpSession();
			session.setAttribute(AuthenticationFilter.TOKEN_ATTR, token);
			MockHttpServletResponse changed = mvc.perform(post("/changepwd").param("p", "New-pass-" + group)
					.session(session).requestAttr(AuthenticationFilter.REQUEST_TOKEN_ATTR, token)).andReturn().getResponse();
			assertEquals(changed.getContentAsString(), 200, changed.getStatus());
			// The new password is accepted by a fresh login.
			assertTrue(facade.login(user.getUsername(), "New-pass-" + group, "test").isOk());
		}
		// Reads the file of the log4j2 appender named "all"; the shared "New-pass-" prefix covers
		// the passwords of both users.
		FileAppender all = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppender("all");
		assertFalse(new String(Files.readAllBytes(Paths.get(all.getFileName())), StandardCharsets.UTF_8).contains("New-pass-"));
	}
}
