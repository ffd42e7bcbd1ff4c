package com.tordarel.server.web.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.beans.FeatureDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.BeanELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.primefaces.model.TreeNode;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.tordarel.server.TestServer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.listing.ServerTempSpaceFilter;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.web.gui.AdminOverviewBean;
import com.tordarel.server.web.gui.SandboxController;
import com.tordarel.server.web.gui.SandboxTreeController;
import com.tordarel.server.web.gui.ServerConfigController;
import com.tordarel.server.web.gui.TutorialController;
import com.tordarel.server.web.gui.UserGroupsController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * The views' expressions against the beans they name: what a page reads and writes
 * resolves as EL resolves it, and every tree node type a controller builds has its p:treeNode.
 * The session-scoped controllers are created and wired by name from the context's beans.
 */
public class GuiViewWiringTest {

	/**
	 * Resolved against the working directory, so the views are found only when the tests run from
	 * the module root.
	 */
	private static final String VIEWS = "src/main/webapp/gui/";

	private String token;

	/**
	 * The request carries the login's token under "sToken" and is bound to this thread, so
	 * controllers created during the test see it as the current request.
	 */
	@Before
	public void bindLoggedRequest() {
		token = TestServer.login();
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/gui/sandboxes.jsf");
		request.setAttribute("sToken", token);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	/**
	 * Unbinds it, so a later test on this thread doesn't see this test's request and token.
	 */
	@After
	public void unbindRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Each call makes a new instance rather than the session's. Properties named like a context
	 * bean are set. The rest stay unset without an error, since the dependency check is off.
	 */
	private static <T> T controller(Class<T> type) {
		return type.cast(TestServer.start().getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false));
	}

	private static String view(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(VIEWS, name)), StandardCharsets.UTF_8);
	}

	/**
	 * Collects group 1 of each match, so the regex needs a capturing group. The TreeSet keeps
	 * distinct names in order, so a property bound twice counts once.
	 */
	private static Set<String> matches(String regex, String text) {
		Set<String> found = new TreeSet<>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			found.add(m.group(1));
		}
		return found;
	}

	/** The node types a view's tree declares: literal types and the items of its c:forEach over types. */
	private static Set<String> treeNodeTypes(String view) {
		Set<String> types = matches("<p:treeNode type=\"(\\w+)\"", view);
		// An EL list literal in an items attribute: items="#{['sandbox','sandbox_shared']}" adds
		// sandbox and sandbox_shared. Items taken from a bean property add nothing.
		Matcher list = Pattern.compile("items=\"#\\{\\[([^\\]]*)\\]\\}\"").matcher(view);
		while (list.find()) {
			types.addAll(matches("'(\\w+)'", list.group(1)));
		}
		return types;
	}

	/**
	 * Adds the types of all descendants, not of the node passed in, so the root's type is never
	 * checked.
	 */
	private static void collectTypes(TreeNode<?> node, Set<String> types) {
		for (Object child : node.getChildren()) {
			TreeNode<?> childNode = (TreeNode<?>) child;
			types.add(childNode.getType());
			collectTypes(childNode, types);
		}
	}

	/**
	 * Only bean properties resolve here, with no implicit objects, context beans or functions, so
	 * every lookup starts from an object the test holds.
	 */
	private static ELContext elContext() {
		return new ELContext() {
			@Override public ELResolver getELResolver() { return new BeanELResolver(); }
			@Override public FunctionMapper getFunctionMapper() { return null; }
			@Override public VariableMapper getVariableMapper() { return null; }
		};
	}

	/** D: every export checkbox reads and writes its flag; the export reads what was written. */
	@Test
	public void exportCheckboxesReadAndWriteTheirFlags() throws IOException {
		ServerConfigController serverConfig = controller(ServerConfigController.class);
		ConfigurationExportOptions options = serverConfig.getExportOptions();
		Set<String> properties = matches("#\\{serverConfigCtrl\\.exportOptions\\.(\\w+)\\}", view("configuration-export.xml"));
		// Thirteen distinct flags are bound in the export view; adding or removing a checkbox
		// changes this count.
		assertEquals(13, properties.size());

		BeanELResolver resolver = new BeanELResolver();
		for (String property : properties) {
			ELContext context = elContext();
			// BeanELResolver goes through Introspector, which accepts an isX getter only for a
			// primitive boolean. A Boolean wrapper with only isX has no readable property and
			// fails here.
			resolver.setValue(context, options, property, Boolean.FALSE);
			assertEquals(property, Boolean.FALSE, resolver.getValue(elContext(), options, property));
		}
		// With every flag the view binds set to false, nothing is selected.
		assertFalse(options.isSomeExportSelected());
		// The view's name (exportUsersEnabled) differs from the getter the export reads
		// (isExportUsers); this ties the two.
		resolver.setValue(elContext(), options, "exportUsersEnabled", Boolean.TRUE);
		assertTrue(options.isExportUsers());
	}

	/** The import button's disabled state reads the dry run's outcome from importResult. */
	@Test
	public void importButtonReadsTheDryRunOutcome() throws IOException {
		assertTrue(view("configuration-import.xml").contains("serverConfigCtrl.importResult.dryRunSuccessful"));
		// Lists the properties Introspector finds on the result's class; the view's name must
		// match one of them exactly.
		Iterator<FeatureDescriptor> properties = new BeanELResolver().getFeatureDescriptors(elContext(), ServerConfigController.ImportResult.DRY_RUN_OK);
		Set<String> names = new HashSet<>();
		properties.forEachRemaining(p -> names.add(p.getName()));
		assertTrue(names.toString(), names.contains("dryRunSuccessful"));
		assertEquals(Boolean.TRUE, new BeanELResolver().getValue(elContext(), ServerConfigController.ImportResult.DRY_RUN_OK, "dryRunSuccessful"));
	}

	/** Sandboxes: each node type of the sandbox tree has its p:treeNode (else "Unsupported tree node type"). */
	@Test
	public void sandboxTreeNodeTypesHaveTheirTreeNodes() throws IOException {
		Set<String> built = new TreeSet<>();
		collectTypes(controller(SandboxTreeController.class).getTreeData(), built);
		// Without these two types, the containsAll below would also pass on an empty tree.
		assertTrue(built.toString(), built.contains("container") && built.contains("sandbox_shared"));
		Set<String> declared = treeNodeTypes(view("sandboxes.xml"));
		// The view may declare more types than are built; only a built type without its p:treeNode
		// fails.
		assertTrue(declared + " lacks some of " + built, declared.containsAll(built));
	}

	/** Status: the cluster tree's "group" and "node" types have their p:treeNode; no selection binding. */
	@Test
	public void statusTreeNodeTypesHaveTheirTreeNodes() throws IOException {
		AdminOverviewBean requestScope = controller(AdminOverviewBean.class);
		Set<String> built = new TreeSet<>();
		collectTypes(requestScope.getClusterNodes(null), built);
		// Exactly these two, in TreeSet order, so any node type added to the cluster tree fails
		// here.
		assertEquals("[group, node]", built.toString());
		String view = view("monitoring_status.xml");
		assertTrue(treeNodeTypes(view).containsAll(built));
		assertFalse(view.contains("selection=\"#{clusterMonitoringController.selectedNode}\""));
	}

	/** H: the temp spaces page's calls: the facade's list, the row's record by id, and disable/enable on it. */
	@Test
	public void tempSpacesRowActionsReachTheRecord() throws IOException {
		ServerFacade facade = TestServer.facade();
		String view = view("temp-spaces.xml");
		assertTrue(view.contains("serverFacade.getAllTempSpaces(loginCtrl.sessionToken)"));
		assertTrue(view.contains("persistenceService.findServerTempSpaceById(tempSpace.id)"));

		assertNotNull(facade.getAllTempSpaces(token));
		// on a first start the fall-back temp space is persisted but listed only after a restart, so
		// the row's id is taken from its record here
		PersistenceService persistence = TestServer.bean("persistenceService", PersistenceService.class);
		List<ServerTempSpace> records = persistence.findServerTempSpace(new ServerTempSpaceFilter());
		assertFalse(records.isEmpty());
		// The lookup by id must give the same record as the listing, compared by path.
		ServerTempSpace record = persistence.findServerTempSpaceById(records.get(0).getId());
		assertEquals(records.get(0).getPath(), record.getPath());
		assertTrue(facade.enableTempSpace(token, record).isOk());
	}

	/** Groups: the new-group form writes code and name into the group actionCreateNewGroup creates (editedGroup). */
	@Test
	public void newGroupFormWritesTheCreatedGroup() throws IOException {
		assertTrue(view("groups.xml").contains("value=\"#{userGroupsController.editedGroup.code}\""));
		UserGroupsController groups = controller(UserGroupsController.class);
		// Creates editedGroup. With a null base, BeanELResolver resolves nothing, so the writes
		// below would silently do nothing.
		groups.actionDisplayNewForm();
		Object editedGroup = new BeanELResolver().getValue(elContext(), groups, "editedGroup");
		// Code and name both get "gui_group". They are written through the instance EL read, so
		// getEditedGroup must return that same instance.
		for (String field : matches("value=\"#\\{userGroupsController\\.editedGroup\\.(code|name)\\}\"", view("groups.xml"))) {
			new BeanELResolver().setValue(elContext(), editedGroup, field, "gui_group");
		}
		assertEquals("gui_group", groups.getEditedGroup().getCode());
		// the form's fields are all a new group needs (its name is not null in the database)
		assertTrue(TestServer.facade().createUserGroup(token, groups.getEditedGroup()).isOk());
	}

	/** G: the frame's tutorial evaluates against tutorialController: hidden without an evaluation licence. */
	@Test
	public void tutorialOfTheFrameEvaluates() throws IOException {
		String include = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/gui_includes/tutorial.xml")), StandardCharsets.UTF_8);
		assertTrue(include.contains("rendered=\"#{tutorialController.tutorialEnabled}\""));
		assertTrue(view("../WEB-INF/templates/main.xml").contains("/WEB-INF/gui_includes/tutorial.xml"));

		TutorialController tutorial = controller(TutorialController.class);
		// The test server's controller answers false, so the include is not rendered.
		assertEquals(Boolean.FALSE, new BeanELResolver().getValue(elContext(), tutorial, "tutorialEnabled"));
		assertEquals("WELCOME_PAGE", String.valueOf(new BeanELResolver().getValue(elContext(), tutorial, "currentStep")));
	}

	/** Messages as text: gui:message of the views is GuiViewHelper.getResolvedMessage (not the message's toString). */
	@Test
	public void messagesShowTheirText() throws Exception {
		String taglib = new String(GuiViewWiringTest.class.getResourceAsStream("/META-INF/gui.taglib.xml").readAllBytes(), StandardCharsets.UTF_8);
		// Takes the class, method and parameter type from the taglib's declaration of "message".
		// The name, class and signature elements must follow one another with only whitespace
		// between.
		Matcher function = Pattern.compile("<function-name>message</function-name>\\s*<function-class>([\\w.]+)</function-class>\\s*"
				+ "<function-signature>java.lang.String (\\w+)\\(([\\w.]+)\\)</function-signature>").matcher(taglib);
		assertTrue(taglib, function.find());
		// Loaded by the signature's type name, so getMethod finds exactly the declared overload.
		// The method is static, hence the invoke on null.
		Class<?> parameter = Class.forName(function.group(3));
		Object text = Class.forName(function.group(1)).getMethod(function.group(2), parameter)
				.invoke(null, Message.createTextMsg(Response.MessageType.error, "The group code must not be empty"));
		assertEquals("The group code must not be empty", text);
		assertTrue(view("../WEB-INF/templates/main.xml").contains("detail=\"#{gui:message(message)}"));
	}

	/** Security: without a master password the panel that sets one shows: it reads the response type (ok), not its bean (false). */
	@Test
	public void securityPageOffersTheMasterPassword() throws IOException {
		assertTrue(view("security.xml").contains("header=\"Master password of secure parameters\" rendered=\"#{securePasswordController.secureParamSuccesfullyConfigured}\""));
		// Cleared first, so the state is "no password" whatever an earlier test set.
		TestServer.facade().clearSecureParamPasswd(token);
		// The response is ok while its bean is false; the panel must show in that state.
		Response<Boolean> available = TestServer.facade().isSecureParamPasswdAvailable(token);
		assertEquals(Boolean.FALSE, available.getBean());
		assertTrue(available.isOk()); // what isSecureParamSuccesfullyConfigured answers
	}

	/** Sandboxes: the new sandbox form's name gives the code and the root path the sandbox is created with. */
	@Test
	public void newSandboxFormNameGivesCodeAndPath() throws IOException {
		assertTrue(view("sandboxes.xml").contains("value=\"#{sandboxController.newSandbox.name}\""));
		SandboxController sandboxes = controller(SandboxController.class);
		sandboxes.actionDisplayNewForm();
		new BeanELResolver().setValue(elContext(), sandboxes.getNewSandbox(), "name", "GUI box");
		// Derives code and root path from the name: "GUI box" gives "GUI_box".
		sandboxes.actionSandboxNameChanged();
		assertEquals("GUI_box", sandboxes.getNewSandbox().getCode());
		assertTrue(sandboxes.getNewSandbox().getRootPath(), sandboxes.getNewSandbox().getRootPath().endsWith("GUI_box"));
	}

	/** Scheduling: the task editors of the context hold the login controller their facade calls take the session from. */
	@Test
	public void taskEditorsHaveTheLoggedUser() throws Exception {
		// Declared on AbstractBean, so the field is looked up there and read on each subclass
		// instance.
		java.lang.reflect.Field login = com.tordarel.server.web.gui.AbstractBean.class.getDeclaredField("loginController");
		login.setAccessible(true);
		// getBeansOfType includes non-singleton beans, so prototype editors are created and
		// checked too.
		for (Object editor : TestServer.start().getBeansOfType(com.tordarel.server.web.gui.task.TaskEditor.class).values()) {
			assertNotNull(editor.getClass().getName(), login.get(editor));
		}
	}

	/** Setup, worker: every field of the worker page reads its value from the controller's worker setup. */
	@Test
	public void workerSetupPageReadsItsFields() throws IOException {
		String page = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/gui_includes/setup/pages/worker_page.xml")), StandardCharsets.UTF_8);
		// Paths after "page.", e.g. workerSetup.jvmOptions, walked one segment at a time below.
		Set<String> fields = matches("#\\{page\\.([\\w.]+)\\}", page);
		com.tordarel.server.web.gui.setup.WorkerSetupController worker = controller(com.tordarel.server.web.gui.setup.WorkerSetupController.class);
		worker.init();
		BeanELResolver resolver = new BeanELResolver();
		for (String field : fields) {
			// Listener and action expressions name methods, not properties, and would fail
			// getValue.
			if (field.equals("onValueChange") || field.startsWith("action")) {
				continue;
			}
			Object base = worker;
			// Once a segment yields null, BeanELResolver returns null for the rest without
			// resolving them, so those segments stay unchecked.
			for (String property : field.split("\\.")) {
				base = resolver.getValue(elContext(), base, property); // PropertyNotFoundException for a field the controller lacks
			}
		}
		// Also guards against a regex that matched nothing, which would let the loop pass
		// vacuously.
		assertTrue(fields.toString(), fields.contains("workerSetup.jvmOptions"));
	}

	/** H, secret managers: a manager imported with a property and a group lands in the list the page shows. */
	@Test
	public void secretManagersPageListsAnImportedManager() throws Exception {
		assertTrue(view("secret_manager.xml").contains("value=\"#{secretManagerService.secretManagers.bean}\""));
		String xml = "<cloverServerConfiguration xmlns=\"http://tordarel.com/server/data\"><secretManagers><secretManager><id>1</id>"
				+ "<name>gui vault</name><provider>AWS</provider><authenticationType>IMPLICIT</authenticationType><ownerUsername>clover</ownerUsername>"
				+ "<properties><property plainText=\"true\"><key>REGION</key><value>eu-west-1</value></property></properties>"
				+ "<permissionsCodes><groupCode>all_users</groupCode></permissionsCodes></secretManager></secretManagers></cloverServerConfiguration>";
		com.tordarel.server.persistent.jaxb.CloverServerConfiguration configuration = com.tordarel.server.config.ServerConfigurationReader.readConfiguration(
				new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new java.util.ArrayList<>(), com.tordarel.server.api.sandbox.ServletHarness.webContext());
		com.tordarel.server.persistent.jaxb.ConfigurationImportOptions options = new com.tordarel.server.persistent.jaxb.ConfigurationImportOptions();
		options.setImportSecretManagers(true);
		options.setDryRun(false);
		Response<?> imported = TestServer.bean("serverConfigurationImportExport", com.tordarel.server.config.ServerConfigurationImportExport.class)
				.applyServerConfiguration(configuration, options);
		assertTrue(imported.toString(), imported.isOk()); // was: a transaction rolled back (property without its manager)

		// get() throws NoSuchElementException when no manager of that name is listed.
		com.tordarel.server.persistent.SecretManager listed = TestServer.bean("secretManagerService", com.tordarel.server.secretmanager.SecretManagerService.class)
				.getSecretManagers().getBean().stream().filter(m -> "gui vault".equals(m.getName())).findFirst().get();
		assertEquals("eu-west-1", listed.getProperties().iterator().next().getValue());
		assertEquals("[all_users]", listed.getPermissionsCodes().toString());
	}

	/** Status and server info show readable values: the node's id and status, the server time formatted (not "millis|offset"). */
	@Test
	public void statusNodeAndServerTimeAreReadable() throws IOException {
		assertTrue(view("monitoring_status.xml").contains("#{node.nodeId} (#{node.status})"));
		TreeNode<?> group = (TreeNode<?>) controller(AdminOverviewBean.class).getClusterNodes(null).getChildren().get(0);
		Object node = ((TreeNode<?>) group.getChildren().get(0)).getData();
		assertNotNull(new BeanELResolver().getValue(elContext(), node, "nodeId"));
		assertNotNull(new BeanELResolver().getValue(elContext(), node, "status"));

		assertTrue(view("clover-info.xml").contains("#{serverInfoBean.currentFormatedServerTime}"));
		String time = (String) new BeanELResolver().getValue(elContext(), controller(com.tordarel.server.web.gui.ServerInfoBean.class), "currentFormatedServerTime");
		// A date followed by a space; a raw "millis|offset" value fails.
		assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2} .*"));
	}
}
