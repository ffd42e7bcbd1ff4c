package com.tordarel.server.web.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.SecurePasswordController;
import com.tordarel.server.web.gui.UsersController;

/**
 * GUI controllers whose actions only hand on to the facade, run outside JSF: the logged user's
 * session token comes from the request the authentication filter marks (attribute sToken), as
 * LoginController reads it when there is no FacesContext.
 */
public class GuiControllersTest {

	private final ServerFacade facade = TestServer.facade();
	private String token;

	@Before
	public void bindLoggedRequest() {
		token = TestServer.login();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/gui/users");
		request.setAttribute("sToken", token);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@After
	public void unbindRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	private LoginController loginController() {
		LoginController login = TestServer.bean("loginController", LoginController.class);
		assertEquals(token, login.getSessionToken());
		return login;
	}

	@Test
	public void usersDetailUrlOpensTheUser() {
		UsersController users = new UsersController();
		users.setServerFacade(facade);
		users.setLoginController(loginController());
		long adminId = facade.getUserByUsername(token, TestServer.ADMIN).getId();

		users.getPrettyUrlHandler().setId(adminId);
		users.actionDetailUrl();

		User detail = users.getDetailUser();
		assertNotNull(detail);
		assertEquals(TestServer.ADMIN, detail.getUsername());
		assertTrue(users.isDetailOpen());
	}

	@Test
	public void securityPageEncryptsWithTheMasterPassword() {
		SecurePasswordController security = new SecurePasswordController();
		security.setServerFacade(facade);
		security.setLoginController(loginController());
		security.setMessage("gui-secret");

		facade.clearSecureParamPasswd(token);
		security.actionEncrypt();
		assertNull(security.getEncryptedMessage()); // no master password: nothing encrypted

		assertTrue(facade.updateSecureParamPasswd(token, "gui-master-123").isOk());
		try {
			security.actionEncrypt();
			assertTrue(String.valueOf(security.getEncryptedMessage()), security.getEncryptedMessage().startsWith("enc#"));
			assertEquals("gui-secret", facade.decryptText(token, security.getEncryptedMessage()).getBean());
		} finally {
			facade.clearSecureParamPasswd(token);
		}
	}
}
