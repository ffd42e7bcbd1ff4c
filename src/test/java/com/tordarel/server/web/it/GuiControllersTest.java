package com.tordarel.server.web.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.model.SelectItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.SandboxController;
import com.tordarel.server.web.gui.SecurePasswordController;
import com.tordarel.server.web.gui.UsersController;
import com.tordarel.server.web.gui.setup.LdapSetupPage;

/**
 * GUI controllers whose actions only hand on to the facade, run outside JSF: the logged user's
 * session token comes from the request the authentication filter marks (attribute sToken), as
 * LoginController reads it when there is no FacesContext. The controllers are session-scoped in
 * the context (no session scope outside a container), so each is created and wired by name from
 * the context's beans.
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
		assertEquals(token, TestServer.bean("loginController", LoginController.class).getSessionToken());
	}

	@After
	public void unbindRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	/** @return the controller wired by name with the context's beans, as the context wires its session-scoped controllers */
	private static <T> T controller(Class<T> type) {
		return type.cast(TestServer.start().getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false));
	}


	@Test
	public void usersDetailUrlOpensTheUser() {
		UsersController users = controller(UsersController.class);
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
		SecurePasswordController security = controller(SecurePasswordController.class);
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

	@Test
	public void sandboxOwnerChoicesAreTheUsersByName() {
		SandboxController sandboxes = controller(SandboxController.class);

		List<String> labels = sandboxes.getUsersList().stream().map(SelectItem::getLabel).collect(Collectors.toList());
		assertFalse(labels.isEmpty());
		assertTrue(labels.toString(), labels.contains(TestServer.ADMIN));
		List<String> sorted = new ArrayList<>(labels);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, labels);
	}

	@Test
	public void setupPageConfiguresLdapOnlyWhenItIsAnAllowedDomain() {
		LdapSetupPage setup = controller(LdapSetupPage.class);
		setup.loadConfiguration(java.util.Map.of("security.authentication.allowed_domains", "clover"));
		assertFalse(setup.isConfigureLdap());
		assertTrue(setup.isSimpleConfiguration());
	}
}
