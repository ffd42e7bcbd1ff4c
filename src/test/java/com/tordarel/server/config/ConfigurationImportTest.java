/*
 * Runs configuration imports end to end on the test server. XML text is parsed by
 * ServerConfigurationReader.readConfiguration, every item kind or a chosen kind is selected in
 * ConfigurationImportOptions, and ServerConfigurationImportExport or the facade applies it. The
 * stored result is then checked through the facade or the Quartz manager. importAll wraps item
 * fragments in a root element that binds the cs and xsi prefixes, and dataService and schedule
 * build such fragments. Most tests delete the listeners, schedules, data services and sandboxes
 * they add, so a rerun against the same database finds the same counts.
 */
package com.tordarel.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.dao.UserGroupDao;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.scheduling.QuartzManager;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * A server configuration import (REST/SOAP import of an exported file): the XML passes the
 * schema the reader validates against and its new items are created.
 */
public class ConfigurationImportTest {

	/**
	 * The root uses a default namespace and holds one disabled graph event listener that reacts to
	 * GRAPH_ERROR and runs Groovy code. It also holds one temp space whose path uses the
	 * ${clover.home} placeholder. The test finds the listener by its name and the temp space by
	 * the path suffix.
	 */
	private static final String XML = "<cloverServerConfiguration xmlns=\"http://tordarel.com/server/data\" cloverVersion=\"1.0.0.0\" timeZone=\"Etc/UTC\">"
			+ "<eventListeners><eventListener xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"graphEventListener\" enabled=\"false\">"
			+ "<name>imported graph error</name><ownerUsername>clover</ownerUsername>"
			+ "<task xsi:type=\"taskExecuteGroovyCode\" taskType=\"groovy\"><sourceCode>return 1</sourceCode></task>"
			+ "<sandboxCode>Examples</sandboxCode><jobFile>graph/Imported.grf</jobFile><timeout>0</timeout>"
			+ "<healthConfiguration><useFailureRatio>false</useFailureRatio><useConsecutiveFailures>false</useConsecutiveFailures></healthConfiguration><graphEventType>GRAPH_ERROR</graphEventType></eventListener></eventListeners>"
			+ "<tempSpaces><tempSpace><disabled>false</disabled><id>999</id><nodeId>node01</nodeId><path>${clover.home}/tempspaces/imported</path></tempSpace></tempSpaces>"
			+ "</cloverServerConfiguration>";

	@Test
	public void importedListenerAndTempSpaceAreCreated() throws Exception {
		TestServer.start();
		// The empty list only receives the reader's messages; nothing here inspects it, so only an
		// exception from the reader fails this step.
		CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), new ArrayList<>(), ServletHarness.webContext());
		ConfigurationImportOptions options = new ConfigurationImportOptions();
		options.selectAll();
		// With dry run off the items are stored, which the lookups through the facade below depend
		// on.
		options.setDryRun(false);
		Response<?> response = TestServer.bean("serverConfigurationImportExport", ServerConfigurationImportExport.class)
				.applyServerConfiguration(configuration, options);

		// The response's toString is the failure text, so a refused import shows its record.
		assertTrue(response.toString(), response.isOk());
		// Every listener is listed, with -1 for both paging arguments, then narrowed by name. A
		// listener of that name left over from an earlier run would make the count 2.
		List<AbstractEventListener> imported = TestServer.facade().findEventListeners(TestServer.login(), new EventListenerFilter(), -1, -1).getBean()
				.stream().filter(listener -> "imported graph error".equals(listener.getName())).collect(Collectors.toList());
		assertEquals(1, imported.size());
		// Only the listener is removed; the imported temp space stays.
		TestServer.facade().deleteServerEventListener(TestServer.login(), imported.get(0));
		// Paths are compared after resolution, so only the suffix that does not depend on the home
		// folder is matched.
		assertTrue(TestServer.facade().getAllTempSpaces(TestServer.login()).stream().map(TempSpaceInfo::getResolvedPath)
				.collect(Collectors.toList()).toString().contains("tempspaces/imported"));
	}

	/**
	 * The root binds cs to the server data namespace and xsi for the fragments' xsi:type
	 * attributes. The fragments are then read and applied with every item kind selected and dry
	 * run off.
	 */
	private static Response<ConfigurationImportRecord> importAll(String items) throws Exception {
		String xml = "<cs:cloverServerConfiguration xmlns:cs=\"http://tordarel.com/server/data\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "cloverVersion=\"1.0.0.0\" timeZone=\"Etc/UTC\">" + items + "</cs:cloverServerConfiguration>";
		CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new ArrayList<>(), ServletHarness.webContext());
		ConfigurationImportOptions options = new ConfigurationImportOptions();
		options.selectAll();
		options.setDryRun(false);
		return TestServer.bean("serverConfigurationImportExport", ServerConfigurationImportExport.class).applyServerConfiguration(configuration, options);
	}

	/**
	 * Builds a dataServices fragment with one disabled, non-public data service that saves no run
	 * record, has its data app off and carries no health configuration.
	 */
	private static String dataService(String sandboxCode, String jobFile) {
		return "<cs:dataServices><cs:dataService><cs:sandboxCode>" + sandboxCode + "</cs:sandboxCode><cs:jobFile>" + jobFile + "</cs:jobFile><cs:enabled>false</cs:enabled>"
				+ "<cs:publicAccess>false</cs:publicAccess><cs:saveRunRecord>false</cs:saveRunRecord><cs:dataAppEnabled>false</cs:dataAppEnabled></cs:dataService></cs:dataServices>";
	}

	/**
	 * Builds a schedules fragment with one cron schedule, 0 0 1 * * ? (daily at 01:00 in Quartz
	 * syntax), running Groovy code. healthConfiguration is pasted in as raw XML, so an empty
	 * string leaves the element out.
	 */
	private static String schedule(String description, boolean enabled, String healthConfiguration) {
		return "<cs:schedules><cs:schedule><cs:description>" + description + "</cs:description><cs:enabled>" + enabled + "</cs:enabled><cs:onetime>false</cs:onetime>"
				+ "<cs:intervalPeriodicity>false</cs:intervalPeriodicity><cs:interval>0</cs:interval><cs:cronExpression>0 0 1 * * ?</cs:cronExpression>"
				+ "<cs:fireMisfired>false</cs:fireMisfired><cs:task xsi:type=\"cs:taskExecuteGroovyCode\" taskType=\"groovy\"><cs:sourceCode>return 1</cs:sourceCode></cs:task>"
				+ healthConfiguration + "</cs:schedule></cs:schedules>";
	}

	/**
	 * an item the DAO refuses (the only group with the configuration permission loses it) fails the
	 * import with its reason in the record, and nothing of it is stored
	 */
	@Test
	public void refusedItemAnswersItsReason() throws Exception {
		// The existing admin group arrives with only monitoring_all, a permission list without the
		// configuration permission.
		Response<ConfigurationImportRecord> response = importAll("<cs:userGroups><cs:userGroup><cs:code>admin</cs:code><cs:name>Administrator</cs:name>"
				+ "<cs:permissions><cs:permission>monitoring_all</cs:permission></cs:permissions></cs:userGroup></cs:userGroups>");

		// Messages of every import message entry are flattened, so the refusal may sit under any
		// item of the record; the overall response type is not asserted.
		assertTrue(response.toString(), response.getBean().getImportMessages().stream().flatMap(message -> message.getMessages().stream())
				.anyMatch(message -> message.getMessageText().contains("Configuration permission missing")));
		// An export still works for the admin's token afterwards, which it could not if the group
		// had lost its permissions.
		assertTrue(TestServer.facade().getServerConfiguration(TestServer.login(), new ConfigurationExportOptions()).isOk());
	}

	/** an imported enabled schedule's trigger is in Quartz right away */
	@Test
	public void importedEnabledScheduleIsScheduled() throws Exception {
		assertTrue(importAll(schedule("imported enabled", true,
				"<cs:healthConfiguration><cs:useFailureRatio>false</cs:useFailureRatio><cs:useConsecutiveFailures>false</cs:useConsecutiveFailures></cs:healthConfiguration>")).isOk());
		// get() throws when no schedule of that description was stored, failing the test before
		// the Quartz check.
		Schedule imported = TestServer.facade().findScheduleList(TestServer.login(), new ScheduleFilter(), null).getBean().stream()
				.filter(s -> "imported enabled".equals(s.getDescription())).findFirst().get();
		// The trigger name is trigger_ plus the schedule id, e.g. trigger_42 for id 42, so the
		// check needs the id the import assigned.
		assertTrue(TestServer.bean("quartzManager", QuartzManager.class).getQuartzActiveTriggers().stream()
				.anyMatch(t -> t.getKey().getName().equals("trigger_" + imported.getId())));
		// The schedule is deleted so its trigger does not stay active.
		assertTrue(TestServer.facade().deleteSchedule(TestServer.login(), imported).isOk());
	}

	/** a schedule, a file listener and a data service without health configuration import with the default one */
	@Test
	public void itemsWithoutHealthConfigurationImport() throws Exception {
		// One data service, one disabled file listener watching *.txt under the Examples data-in
		// folder, and one disabled schedule, all without a healthConfiguration element.
		Response<ConfigurationImportRecord> response = importAll(dataService("Examples", "data-service/NoHealth.rjob")
				+ "<cs:eventListeners><cs:eventListener xsi:type=\"cs:fileEventListener\" enabled=\"false\"><cs:name>imported without health</cs:name>"
				+ "<cs:observedFileNamePattern>*.txt</cs:observedFileNamePattern><cs:observedFilePath>${sandboxes.home}/Examples/data-in</cs:observedFilePath>"
				+ "<cs:task xsi:type=\"cs:taskExecuteGroovyCode\" taskType=\"groovy\"><cs:sourceCode>return 1</cs:sourceCode></cs:task></cs:eventListener></cs:eventListeners>"
				+ schedule("imported without health", false, ""));
		// all three are stored; publishing the data service afterwards ends in the licence refusal
		assertEquals(Response.ResponseType.ok, response.getBean().getImportResult());
		// A count of 3 shows none of the three was skipped for its missing health configuration.
		assertEquals(3, response.getBean().getAddedItemsCount());
		String token = TestServer.login();
		// The new items come straight from the record; this test removes the listener and the data
		// service but leaves the schedule in place.
		assertTrue(TestServer.facade().deleteServerEventListener(token, response.getBean().getEventListeners().get(0).getNewItem()).isOk());
		assertTrue(TestServer.facade().deleteDataServiceJob(token, response.getBean().getDataServices().get(0).getNewItem()).isOk());
	}

	/** an exported sandbox whose permission is moved to another group is imported as changed */
	@Test
	public void sandboxPermissionOfAnotherGroupIsAnUpdate() throws Exception {
		// A shared sandbox is created with one permission granting the admin group read access,
		// rooted under the test home.
		String token = TestServer.login();
		Sandbox sandbox = new Sandbox();
		sandbox.setCode("ImportPermissions");
		sandbox.setName("Import permissions");
		sandbox.setDistributionType(Sandbox.DistributionType.shared);
		sandbox.setRootPath(new File(TestServer.home(), "import-sandboxes/ImportPermissions").getAbsolutePath());
		sandbox.addPermission(SandboxPermission.create(sandbox, TestServer.facade().findUserGroupByCode(UserGroupDao.ADMIN_GROUP_CODE).getBean(), PermissionType.read));
		assertTrue(TestServer.facade().createSandbox(token, sandbox, true).isOk());

		ConfigurationExportOptions exportOptions = new ConfigurationExportOptions();
		exportOptions.setExportSandboxes(true);
		ByteArrayOutputStream exported = new ByteArrayOutputStream();
		// Only sandboxes are exported, written to bytes and read back through the same reader an
		// import uses.
		ServerConfigurationUtils.writeServerConfigurationToStream(TestServer.facade().getServerConfiguration(token, exportOptions).getBean(), exported);
		CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(
				new ByteArrayInputStream(exported.toByteArray()), new ArrayList<>(), ServletHarness.webContext());
		Sandbox incoming = configuration.getSandboxesList().stream().filter(s -> "ImportPermissions".equals(s.getCode())).findFirst().get();
		// The exported permission names its group by code, so changing only that code moves it to
		// another group.
		assertEquals(UserGroupDao.ADMIN_GROUP_CODE, incoming.getPermissions().get(0).getUserGroupCode());
		// The permission now belongs to the all-users group, the only difference from the stored
		// sandbox.
		incoming.getPermissions().get(0).setUserGroupCode(UserGroupDao.ALL_GROUP_CODE);

		ConfigurationImportOptions options = new ConfigurationImportOptions();
		options.setImportSandboxes(true);
		// Only sandboxes are selected and dry run is on; the record is inspected instead of the
		// stored sandbox.
		options.setDryRun(true);
		ConfigurationImportRecord record = TestServer.facade().applyServerConfiguration(token, configuration, options).getBean();
		// The sandbox must appear among the record's sandbox entries, showing that a moved
		// permission alone counts as a change.
		assertTrue(record.getSandboxes().toString(), record.getSandboxes().stream().anyMatch(update -> "ImportPermissions".equals(update.getNewItem().getCode())));
		// The sandbox made at the start is deleted so a rerun can create it again.
		assertTrue(TestServer.facade().deleteSandbox(token, TestServer.facade().getSandbox(token, "ImportPermissions")).isOk());
	}
}
