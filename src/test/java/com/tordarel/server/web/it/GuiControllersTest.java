package com.tordarel.server.web.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.model.SelectItem;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.primefaces.context.PrimeRequestContext;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.RequestScope;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.SessionScope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.ExecutionsController;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.MessagesBean;
import com.tordarel.server.web.gui.SandboxController;
import com.tordarel.server.web.gui.SecurePasswordController;
import com.tordarel.server.web.gui.TaskLogHistoryBean;
import com.tordarel.server.web.gui.UsersController;
import com.tordarel.server.web.gui.setup.ConfigFileController;
import com.tordarel.server.web.gui.setup.LdapSetupPage;
import com.tordarel.server.web.gui.setup.SetupController;
import com.tordarel.server.worker.commons.facade.api.Message;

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
		if (FacesContext.getCurrentInstance() != null) {
			FacesContext.getCurrentInstance().release();
		}
	}

	/**
	 * Binds the JSF context of a logged, numbered request on a URL as PrettyFaces leaves it: the id
	 * of a detail URL's path is the request parameter com.ocpsoft.vP_0.
	 */
	private FacesContext facesRequest(String uri, String pathId) {
		ConfigurableListableBeanFactory beans = ((ConfigurableApplicationContext) TestServer.start()).getBeanFactory();
		if (beans.getRegisteredScope("session") == null) { // the scoped beans the GUI controllers use (messagesBean)
			beans.registerScope("session", new SessionScope());
			beans.registerScope("request", new RequestScope());
		}
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setContextPath("/clover");
		request.setAttribute("sToken", token);
		request.setAttribute("clover.requestSequenceNumber", 1L);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		ExternalContext external = new ExternalContextWrapper() {
			@Override public Object getRequest() { return request; }
			@Override public Map<String, String> getRequestParameterMap() {
				return pathId == null ? Map.of() : Map.of("com.ocpsoft.vP_0", pathId);
			}
		};
		Map<Object, Object> attributes = new HashMap<>();
		return new FacesContextWrapper() {
			{ setCurrentInstance(this); }
			@Override public ExternalContext getExternalContext() { return external; }
			@Override public Map<Object, Object> getAttributes() { return attributes; }
			@Override public void release() { setCurrentInstance(null); }
		};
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

	/** The advanced form whose users reference their groups loads the user search it saved. */
	@Test
	public void setupPageLoadsTheUserSearchWhenUsersReferenceGroups() {
		facesRequest("/clover/gui/setup", null); // the page's LDAP controller is session-scoped
		LdapSetupPage setup = controller(LdapSetupPage.class);
		Map<String, String> properties = new HashMap<>();
		properties.put("security.authentication.allowed_domains", "clover,ldap");
		properties.put("security.ldap.url", "ldap://localhost:389");
		properties.put("security.ldap.records_limit", "100");
		properties.put("security.ldap.timeout", "5000");
		properties.put("security.ldap.user_search.base", "ou=people,dc=example,dc=com");
		properties.put("security.ldap.user_search.filter", "(uid=${username})");
		properties.put("security.ldap.user_search.scope", "onelevel");
		properties.put("security.ldap.user_search.attribute.groups", "memberOf");
		setup.loadConfiguration(properties);
		assertFalse(setup.isSimpleConfiguration());
		assertTrue(setup.isUserReferencesGroup());
		assertEquals("ou=people,dc=example,dc=com", setup.getUserSearchBaseDn());
		assertEquals("(uid=${username})", setup.getUserSearchFilter());
		assertEquals("onelevel", setup.getUserSearchScope().getCode());
	}

	/**
	 * A user's detail opened by its URL. A disabled user's detail opens; an unknown id
	 * answers the page's message and closes back to the list (the address loses the id), while the
	 * id stays what the usersDetail mapping builds the form's action URL from (PrettyFaces refuses a
	 * null value).
	 */
	@Test
	public void userDetailUrlOpensADisabledUserAndClosesBackToTheListForAnUnknownOne() {
		User user = new User();
		user.setUsername("gui-url-disabled");
		user.setFirstName("Gui");
		user.setLastName("Disabled");
		user.setEmail("gui-url-disabled@example.com");
		User created = facade.createUser(token, user, "pass", "test").getBean();
		assertTrue(facade.disableUser(token, created).isOk());

		UsersController users = controller(UsersController.class);
		FacesContext faces = facesRequest("/clover/gui/users/" + created.getId(), String.valueOf(created.getId()));
		users.getPrettyUrlHandler().setId(String.valueOf(created.getId()));
		users.actionDetailUrl();
		assertTrue(users.isDetailOpen());
		assertEquals("gui-url-disabled", users.getDetailUser().getUsername());
		faces.release();

		users = controller(UsersController.class);
		faces = facesRequest("/clover/gui/users/999999", "999999");
		users.getPrettyUrlHandler().setId("999999");
		users.actionDetailUrl();
		assertFalse(users.isDetailOpen());
		assertEquals("999999", users.getPrettyUrlHandler().getId());
		assertEquals(List.of("window.history.replaceState(null, null, '/clover/gui/users');"),
				PrimeRequestContext.getCurrentInstance(faces).getScriptsToExecute());
	}

	/** The job log of an execution's detail and a sandbox file are read up to the configured size. */
	@Test
	public void executionLogAndSandboxFileViewsHaveTheirSizeLimit() {
		assertEquals(1048576, controller(ExecutionsController.class).getMaxViewableFileSize());
		assertEquals(1048576, controller(SandboxController.class).getMaxViewableFileSize());
	}

	/** @return the bean and property names of the expressions of a URL mapping of pretty-config.xml, pattern and query parameters */
	private static List<String[]> mappingExpressions(String mappingId) throws Exception {
		Element mapping = null;
		NodeList mappings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/pretty-config.xml")).getElementsByTagName("url-mapping");
		for (int i = 0; i < mappings.getLength(); i++) {
			if (mappingId.equals(((Element) mappings.item(i)).getAttribute("id"))) {
				mapping = (Element) mappings.item(i);
			}
		}
		String text = ((Element) mapping.getElementsByTagName("pattern").item(0)).getAttribute("value");
		NodeList queryParams = mapping.getElementsByTagName("query-param");
		for (int i = 0; i < queryParams.getLength(); i++) {
			text += " " + ((Element) queryParams.item(i)).getAttribute("name") + "=" + queryParams.item(i).getTextContent();
		}
		List<String[]> expressions = new ArrayList<>();
		Matcher m = Pattern.compile("(?:(\\w+)=)?#\\{\\s*([\\w.]+)\\s*\\}").matcher(text);
		while (m.find()) {
			expressions.add(new String[] { m.group(1), m.group(2) });
		}
		return expressions;
	}

	/**
	 * The category of a setup URL is injected into setupCtrl and read back to build the
	 * page's form action; without a configuration file the configuration file page reloads and
	 * answers its message for the download instead of failing.
	 */
	@Test
	public void setupCategoryUrlAndConfigFilePageWithoutAFile() throws Exception {
		assertEquals("setupCtrl.prettyUrlId", mappingExpressions("setupDetail").get(0)[1]);
		BeanWrapperImpl setup = new BeanWrapperImpl(controller(SetupController.class));
		setup.setPropertyValue("prettyUrlId", "license");
		assertEquals("license", setup.getPropertyValue("prettyUrlId"));

		FacesContext faces = facesRequest("/clover/gui/setup", null);
		TestServer.bean("setupCtrl", SetupController.class).initController(facade.getUser(token));
		ConfigFileController configFile = controller(ConfigFileController.class);
		assertNull(configFile.getConfigFileSource()); // the test server's home has no configuration file
		MessagesBean messages = TestServer.bean("messagesBean", MessagesBean.class);
		configFile.downloadFile(null);
		assertNull(configFile.getPropertiesFile());
		assertEquals(List.of("MSG_CONFIGURATION_FILE_MISSING"), messages.getMessages().stream().map(Message::getMessageKey).collect(Collectors.toList()));
		assertNull(configFile.reloadFile());
		assertEquals(1, messages.getMessages().size());
		faces.release();
	}

	/** @return the property of the bean that the mapping's filterScheduleId query parameter fills */
	private static String scheduleFilterProperty(String mappingId, String beanName) throws Exception {
		String[] scheduleParam = mappingExpressions(mappingId).stream().filter(e -> "filterScheduleId".equals(e[0])).findFirst().orElse(null);
		assertNotNull(scheduleParam);
		assertTrue(scheduleParam[1], scheduleParam[1].startsWith(beanName + "."));
		return scheduleParam[1].substring(beanName.length() + 1);
	}

	/** The schedule of task history's filterScheduleId query parameter is the filter the page lists by. */
	@Test
	public void taskHistoryUrlFiltersBySchedule() throws Exception {
		TaskLogHistoryBean taskHistory = controller(TaskLogHistoryBean.class);
		new BeanWrapperImpl(taskHistory).setPropertyValue(scheduleFilterProperty("taskHistory", "taskLogHistoryBean"), "42");
		taskHistory.clean(Map.of("filterScheduleId", new String[] { "42" }));
		assertEquals(Long.valueOf(42), taskHistory.getFilter().getScheduleId());
	}

	/** The schedule of execution history's filterScheduleId query parameter (the dashboard's history link) is the filter the page lists by. */
	@Test
	public void executionHistoryUrlFiltersBySchedule() throws Exception {
		ExecutionsController executions = controller(ExecutionsController.class);
		new BeanWrapperImpl(executions).setPropertyValue(scheduleFilterProperty("executionHistory", "executionsCtrl"), "42");
		executions.clean(Map.of("filterScheduleId", new String[] { "42" }));
		assertEquals(Long.valueOf(42), executions.getFilter().getScheduleId());
	}
}
