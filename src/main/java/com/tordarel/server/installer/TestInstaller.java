/*
 * Installs a fixed set of server test fixtures: user groups and users, sandbox permissions, graph
 * event listeners, one-time schedules, job configs and data service jobs, then temp spaces after
 * that. doInstall runs the fixture setup only when the test sandbox or the LDAP test user is
 * missing. installTestFixtures sets the installed flag as its last step, and postInstall uses that
 * flag to decide whether to create temp spaces and unsuspend two library sandboxes. Groups and
 * users that are created successfully are kept in two maps, so createTestUserGroupsAndUsers must
 * run before createTestDataServiceJobs, which reads owners from them. Most manager failures are
 * only logged, while a missing test sandbox, a missing library sandbox or a failed directory
 * creation ends the run with an exception.
 */
package com.tordarel.server.installer;

import static com.tordarel.server.persistent.SandboxPermission.create;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_ABORTED;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_ERROR;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_FINISHED;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_PHASE_FINISHED;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_STARTED;
import static com.tordarel.server.persistent.enums.GraphEventType.GRAPH_TIMEOUT;

import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.TaskExecuteGraph;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskKillJob;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.exec.PlatformUtils;

/**
 * Uses managers and properties inherited from AbstractInstaller (sandboxManager, security,
 * persistenceService, graphConfigManager, eventListenerManager, clusterInfoGatherer,
 * configuration, installerProperties); the two setters at the bottom supply the two extra managers
 * it needs.
 */
public class TestInstaller extends AbstractInstaller {

	/**
	 * Code of the main fixture sandbox; isInstallationNeeded treats its absence as a reason to
	 * install, and installTestFixtures throws CloverServerException if it cannot find it.
	 */
	public static final String TEST_SANDBOX_CODE =  "testsandbox";

	/**
	 * Used as both the username and the password of a library administrator user created in
	 * createTestUserGroupsAndUsers; the constant below plays the same role for the variant with
	 * scheduling rights.
	 */
	public static final String LIBRARY_ADMINISTRATOR_CODE = "library_administrator";
	public static final String LIBRARY_ADMINISTRATOR_WITH_SCHEDULING_CODE = "library_administrator_with_scheduling";
	
	private static final Logger LOGGER = Logger.getLogger(TestInstaller.class);
	/**
	 * Username of the LDAP-domain user; a count of zero users with this name is enough on its own
	 * to trigger a fresh install.
	 */
	private static final String TEST_USERNAME = "ldaptestuser";
	
	private TempSpaceManager tempSpaceManager;
	
	private DataServiceJobManager dataServiceJobManager;
	
	/**
	 * Set only as the last step of installTestFixtures, so if any earlier step throws it stays
	 * false and postInstall skips temp spaces and library enabling.
	 */
	private boolean installed;
		
	//key is UserGroup.code
	private Map<String, UserGroup> userGroupsByCode = new HashMap<String,UserGroup>();
	//key is User.username
	private Map<String, User> usersByCode = new HashMap<String,User>();

	@Override
	public String getName() {
		return TestInstaller.class.getSimpleName();
	}
	
	/**
	 * Graph paths relative to the scenarios sandbox; createJobConfigsForTestGraphs gives each of
	 * them its own job config.
	 */
	private static final String[] TEST_GRAPH_FILES = {
			"graph/ZipAppend.grf",
			"graph/CloverDataReaderWriter_append_CL-2252.grf"
	};
	
	private static final String TEST_SCENARIOS_SANDBOX_CODE = "tordarel.test.scenarios"; 
	/**
	 * Adds a use_local_context_url=true job config for every entry of TEST_GRAPH_FILES; an error
	 * response is logged per file and the loop goes on with the next one.
	 */
	private void createJobConfigsForTestGraphs() {
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(TEST_SCENARIOS_SANDBOX_CODE);
		for (String graphFile : TEST_GRAPH_FILES) {
			JobConfig config = new JobConfig();
			config.setPropertyKey(PropertyKey.use_local_context_url.name());
			config.setValue("true");
			config.setSandbox(sandbox);
			config.setJobFile(graphFile);
			if (graphConfigManager.createJobConfig(config).getType() == ResponseType.error) {
				LOGGER.error("Cannot create GraphConfig "+config);
			}
		}
	}

	/**
	 * Returns false only when both the test sandbox and at least one user named TEST_USERNAME
	 * exist, so a server that already holds the fixtures skips the whole install and its listeners
	 * and schedules are not created twice.
	 */
	private boolean isInstallationNeeded() {
		Sandbox testSandbox = sandboxManager.getCachedSandboxByCode(TEST_SANDBOX_CODE);
		UserFilter userFilter = new UserFilter();
		userFilter.setUsername(TEST_USERNAME);
		int usersCount = security.findUsersCount(userFilter);
		return testSandbox == null || usersCount == 0;
	}

	@Override
	public void doInstall() {
		// A true result caused only by a missing test sandbox still reaches installTestFixtures,
		// which creates the employee group and LDAP user and then throws at its sandbox check.
		if (isInstallationNeeded()) {
			installTestFixtures();
		}
	}
	
	/**
	 * Order matters here: users must exist before createTestDataServiceJobs reads usersByCode, and
	 * the installed flag is set only after every step has returned.
	 */
	private void installTestFixtures() {
		// create a user for LDAP login testing
		final UserGroup employee = new UserGroup();
		employee.setCode("employee");
		employee.setName(employee.getCode());
		employee.setDescription("Group for LDAP authentication test. Emloyeee group exists in LDAP as well");
		employee.addOperationPermission(Operation.sandbox_all);
		employee.addOperationPermission(Operation.open_server_console);
		employee.addOperationPermission(Operation.run_record_all);
		// A failed create is only logged as a warning, and the install continues without this
		// group.
		Response r = security.createUserGroup(employee);
		if (r.getType() == ResponseType.error) {
			LOGGER.warn("UserGroup creating error: " + r.getMessages());
		}
		
		// Created with null for both password arguments, unlike createUser, which passes a
		// password; this username is the one isInstallationNeeded counts.
		User ldapUser= new User();
		ldapUser.setUsername(TEST_USERNAME);
		ldapUser.setDomain("LDAP");
		Response ur=security.createUser(ldapUser, null, null);
		if (ur.getType() == ResponseType.error) {
			LOGGER.warn("LDAP user creation error: " + ur.getMessages());
		}
		
		// Admin looked up by the installer.adminuser.username property; it owns the listeners and
		// schedules created below and the first data service jobs.
		final User adminUser =  persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));

		final Sandbox testSandbox = sandboxManager.getCachedSandboxByCode(TEST_SANDBOX_CODE);
		if (testSandbox == null) {
			throw new CloverServerException("Missing sandbox: "+TEST_SANDBOX_CODE);
		}
		
		// Cluster-only fixtures; each of the two sandboxes is optional and is skipped when the
		// lookup returns null.
		if(clusterInfoGatherer.isClusterEnabled()){
			Sandbox cachedSandbox = sandboxManager.getCachedSandboxByCode("testsandbox-cached");
			if (cachedSandbox != null) {
				//for test of cached as executable only
				saveGraphConfigProperty(cachedSandbox, "log_level", "ALL");
				
			}
			
			Sandbox clusterSandbox = sandboxManager.getCachedSandboxByCode("testsandbox-cluster");
			if(clusterSandbox != null){
				// Listener that fires when the named source graph finishes in the cluster sandbox
				// and runs a second graph from the same sandbox.
				GraphEventListener testRun = new GraphEventListener();
				testRun.setOwner(adminUser);
				testRun.setEnabled(true);
				testRun.setGraphEventType(GRAPH_FINISHED);
				testRun.setSandbox(clusterSandbox);
				testRun.setGraphId("graph/CLO-3461_event_source.grf");
				testRun.setName("CLO-3461_FINISHED");
				TaskExecuteGraph taskDefinition = new TaskExecuteGraph();
				taskDefinition.setJobFile("graph/CLO-3461_executed_by_task.grf");
				taskDefinition.setSandbox(clusterSandbox);
				
				// Pins the task's execution to the node whose id is node02.
				taskDefinition.setNodeIds("node02");
				testRun.setTask(taskDefinition);
				
				Response r1 = eventListenerManager.createEventListener(testRun);
				if (r1.getType() == ResponseType.error) {
					LOGGER.error("Cannot init test for graph event listener; "+r1);
				}
			}
		}
		
		// Five listeners on the same source graph, one per event type, each running
		// graphEventListenerTypesTarget.grf; only the timeout listener gets a non-zero timeout, 2.
		createGraphEventListener(adminUser, testSandbox, GRAPH_STARTED, 0, "grphEvntLstnrTpsSrc_STARTED");
		createGraphEventListener(adminUser, testSandbox, GRAPH_PHASE_FINISHED, 0, "grphEvntLstnrTpsSrc_PHASE_FINISHED");
		createGraphEventListener(adminUser, testSandbox, GRAPH_TIMEOUT, 2, "grphEvntLstnrTpsSrc_TIMEOUT_1");
		createGraphEventListener(adminUser, testSandbox, GRAPH_ABORTED, 0, "grphEvntLstnrTpsSrc_ABORTED");
		createGraphEventListener(adminUser, testSandbox, GRAPH_ERROR, 0, "grphEvntLstnrTpsSrc_ERROR");
		
		{
			// A second timeout listener with timeout 3 is built inline, because its task is a
			// TaskKillJob and createGraphEventListener always attaches a TaskExecuteGraph.
			GraphEventListener testRun = new GraphEventListener();
			testRun.setOwner(adminUser);
			testRun.setEnabled(true);
			testRun.setGraphEventType(GRAPH_TIMEOUT);
			testRun.setTimeout(3);
			testRun.setSandbox(testSandbox);
			testRun.setName("grphEvntLstnrTpsSrc_TIMEOUT_2");
			testRun.setGraphId("graph/graphEventListenerTypesSource.grf");
			
			TaskKillJob taskDefinition = new TaskKillJob();
			// Targets the job that raised the event, so this task gets no sandbox or job file.
			taskDefinition.setKillEventSource(true);
			testRun.setTask(taskDefinition);

			
			Response r2 = eventListenerManager.createEventListener(testRun);
			if (r2.getType() == ResponseType.error) {
				LOGGER.error("Cannot init test for graph event listener; "+r2);
			}
			
			
		}
		
		// Five one-time schedules of the same graph, each with its own result file; times are
		// offsets from now in milliseconds, e.g. 60 * 60 * 1000L = 3,600,000 ms is one hour back
		// and 2 * 1000L = 2,000 ms is two seconds ahead. The last two arguments are lastEvent and
		// nextEvent.
		createOnetimeSchedule("onetime schedule1 - 1hour ago - not misfired", adminUser, testSandbox, "graph/schedulingOnetimeTriggered.grf", "1.txt",
				DateUtils.getCurrentTime().getTime() - 60 * 60 * 1000L, null, null);
		
		// nextEvent equals the start time, 10 * 60 * 1000L = 600,000 ms in the past, so the
		// schedule's next time already lies behind the current time.
		createOnetimeSchedule("onetime schedule2 - 10minutes ago - misfired, but won't be triggered (can't set passed 'next' time)", adminUser, testSandbox, "graph/schedulingOnetimeTriggered.grf", "2.txt",
				DateUtils.getCurrentTime().getTime() - 10 * 60 * 1000L, null, DateUtils.getCurrentTime().getTime() - 10 * 60 * 1000L);
		
		createOnetimeSchedule("onetime schedule3 - in 2 minutes", adminUser, testSandbox, "graph/schedulingOnetimeTriggered.grf", "3.txt",
				DateUtils.getCurrentTime().getTime() + 2 * 60 * 1000L, null, null);
		
		createOnetimeSchedule("onetime schedule4 - in 2 seconds", adminUser, testSandbox, "graph/schedulingOnetimeTriggered.grf", "4.txt",
				DateUtils.getCurrentTime().getTime() + 2 * 1000L, null, null);
		
		// Starts one hour back and records a lastEvent 30 * 60 * 1000L = 1,800,000 ms back.
		createOnetimeSchedule("onetime schedule5 - 30minutes ago and done", adminUser, testSandbox, "graph/schedulingOnetimeTriggered.grf", "5.txt",
				DateUtils.getCurrentTime().getTime() - 60 * 60 * 1000L, DateUtils.getCurrentTime().getTime() - 30 * 60 * 1000L, null);
		
		createJobConfigsForTestGraphs();
		
		// Fills usersByCode, which createTestDataServiceJobs reads for two owners; if either user
		// failed to be created, that lookup yields null.
		createTestUserGroupsAndUsers();
		
		// Sets classloader caching and a semicolon-separated classpath of jars inside this
		// sandbox; unlike the cached sandbox above, the lookup result is passed on without a null
		// check.
		final Sandbox greenmailSandbox = sandboxManager.getCachedSandboxByCode("greenmail");
		saveGraphConfigProperty(greenmailSandbox, "classloader_caching", "true");
		saveGraphConfigProperty(greenmailSandbox, "classpath", "trans/greenmail-1.5.6.jar;trans/greenmail-helper.jar;trans/javax.mail-1.6.2.jar");
		
		createTestDataServiceJobs(adminUser);
		// These listeners are created only on a non-clustered server running on Linux or macOS.
		if (!clusterInfoGatherer.isClusterEnabled() && (PlatformUtils.isLinuxPlatform() || PlatformUtils.isMACPlatform())) {
			createTableauListeners(adminUser);
		}
		installed = true;
	}

	/**
	 * Both library sandboxes must exist; the first missing one throws NoSuchElementException,
	 * which leaves postInstall before super.postInstall runs.
	 */
	private void enableTestLibraries() throws NoSuchElementException {
		enableLibrary("DataCatalogCoverageLib_0.6");
		enableLibrary("WranglerConnectorTestLibrary_0.2");
	}

	/**
	 * Unsuspends the sandbox and saves it through sandboxManager; a missing sandbox is logged and
	 * then thrown as NoSuchElementException.
	 */
	private void enableLibrary(String sandboxCode) throws NoSuchElementException {
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			String message = "Cannot find testing library " + sandboxCode;
			LOGGER.error(message);
			throw new NoSuchElementException(message);
		} else {
			sandbox.setSuspended(false);
			this.sandboxManager.updateSandbox(sandbox);
		}
	}

	/**
	 * For each of the five names, registers a GRAPH_STARTED listener on the matching graph in the
	 * scenarios sandbox, whose task runs trans/logMemory.groovy from the test sandbox. For a name
	 * N the graph is graph/TableauWriter/N.grf and the listener is called "N started".
	 */
	private void createTableauListeners(final User user) {
		final Sandbox testSandbox = sandboxManager.getCachedSandboxByCode(TEST_SANDBOX_CODE);
		final Sandbox scenariosSandbox = sandboxManager.getCachedSandboxByCode(TEST_SCENARIOS_SANDBOX_CODE);
		
		String[] listenerNames = {"Tableau-AllTypes", "Tableau-Append", "Tableau-Collators", "Tableau-DateTypes", "Tableau-TimeZones"};
		for (String name : listenerNames) {
			GraphEventListener testRun = new GraphEventListener();
			testRun.setOwner(user);
			testRun.setEnabled(true);
			testRun.setGraphEventType(GRAPH_STARTED);
			testRun.setTimeout(0);
			testRun.setSandbox(scenariosSandbox);
			testRun.setName(name + " started");
			testRun.setGraphId("graph/TableauWriter/" + name + ".grf");
		
			TaskExecuteGroovyCode taskDefinition = new TaskExecuteGroovyCode();
			taskDefinition.setFilePath("trans/logMemory.groovy");
			taskDefinition.setSandbox(testSandbox);
			testRun.setTask(taskDefinition);

			Response r = eventListenerManager.createEventListener(testRun);
			if (r.getType() == ResponseType.error) {
				LOGGER.error("Cannot init test for graph event listener; " + r);
			}
		}
	}

	@Override
	public void postInstall() {
		if (installed) { // only after the test fixtures were installed
			installTempSpaces();
			enableTestLibraries();
		}
		// Runs whether or not fixtures were installed, but only if neither step above threw.
		super.postInstall();
	}

	/**
	 * With no test.tempspaces.rootPath property this returns quietly. Otherwise the value is
	 * resolved against all configuration properties, the root is created, and three numbered
	 * subdirectories are created and registered as temp spaces for this node, followed by a shared
	 * tempspaces sandbox.
	 */
	private void installTempSpaces() {
		LOGGER.info("Installing temp spaces start.");
		String tempDirStr = configuration.getProperty("test.tempspaces.rootPath");			
		if (tempDirStr == null) {
			LOGGER.info("Temp space directory not set, cancelling temp space installation.");
			return;
		}
		tempDirStr = new PropertyResolver(configuration.getProperties()).resolve(tempDirStr);
		LOGGER.info("Temp space dir: " + tempDirStr);
		Path tempDir = Paths.get(tempDirStr);
		try {
			// createDirectories does not fail when the root already exists, so only a real I/O
			// problem reaches the catch.
			Files.createDirectories(tempDir);
		} catch (IOException e) {
			LOGGER.error("Could not create directory for tempspaces: " + tempDir, e);
			throw new RuntimeException(e);
		}
        // Creates subdirectories 1, 2 and 3 under the root, e.g. root R gives R/1, R/2 and R/3.
        // Files.createDirectory throws when a directory already exists, so a second run over the
        // same root stops at R/1 with a RuntimeException.
        for (int i = 1; i < 4; i++) {
            Path spaceDir = tempDir.resolve(Integer.toString(i));
			try {
				Files.createDirectory(spaceDir);
			} catch (IOException e) {
				LOGGER.error("Could not create directory for tempspace: " + spaceDir, e);
				throw new RuntimeException(e);
			}
            ServerTempSpace tempSpace = new ServerTempSpace();
            tempSpace.setPath(spaceDir.toString());
            // Each temp space is bound to the node id of the server running this installer.
            tempSpace.setNodeId(clusterInfoGatherer.getNodeId());
            LOGGER.info("Adding temp space, path: " + tempSpace.getPath());
            tempSpaceManager.createTempSpace(tempSpace);
            LOGGER.info("Temp space added.");
        }

        LOGGER.info("Adding temp spaces sandbox...");
		final User adminUser =  persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));
        // The sandbox root comes from the property test.tempspaces.rootPath, the same property
        // that named the temp space root above; if a sandbox with this code already exists,
        // createSandbox returns without changing it.
        createSandbox(adminUser, "tempspaces", "tempspaces", false);
        LOGGER.info("Sand box 'tempspaces' added.");
	}
	
	/**
	 * Builds and persists a one-time schedule that is not interval-based and fires misfired runs.
	 * lastEvent and nextEvent are optional and are left unset when null; startTime is required as
	 * epoch milliseconds.
	 */
	private void createOnetimeSchedule(String comment, final User user, final Sandbox sandbox, String jobFile, String resultFile, long startTime, Long lastEvent, Long nextEvent) {
        final Schedule schedule = new Schedule();
        schedule.setStartTime(new Date(startTime));
        if (lastEvent != null) {
        	schedule.setLastEvent(new Date(lastEvent));
        }
        if (nextEvent != null) {
        	schedule.setNextEvent(new Date(nextEvent));
        }
		schedule.setIntervalPeriodicity(false);
		schedule.setDescription(comment);
		schedule.setFireMisfired(true);
		schedule.setOnetime(true);
		schedule.setOwner(user);
		
		final TaskExecuteGraph taskGraph = new TaskExecuteGraph();
		taskGraph.setJobFile(jobFile);
		
		// remove the output of a previous run
		File sandboxDir = new File(sandbox.getRootPath());
		File outputFile = new File(sandboxDir, "data-out/onetimeSchedules/" + resultFile);
		// Deletion is attempted only if the file exists, and a failed delete is only warned about,
		// so a stale result can remain.
		if (outputFile.exists() && !outputFile.delete()) {
			LOGGER.warn("Could not delete output file " + outputFile);
		}
		
		// Same relative path as the file deleted above, passed to the graph as the OUTPUT_FILE
		// property and resolved against the sandbox root.
		taskGraph.setProperties("OUTPUT_FILE=data-out/onetimeSchedules/" + resultFile);
		
		taskGraph.setSandbox(sandbox);
		schedule.setTask(taskGraph);
		// Attaches a health configuration before persisting, as createDataServiceJobObject also
		// does for data service jobs.
		HealthConfigurationCreator.create(schedule);
		persistenceService.createSchedule(schedule);
		LOGGER.info("Created onetime shedule \""+schedule.getDescription()+"\" ");
	}
	
	/**
	 * Creates a shared sandbox whose default user group gets read, write and execute, with the
	 * root taken from the property test.<rootPathName>.rootPath (e.g. "tempspaces" gives
	 * "test.tempspaces.rootPath"). It then adds a log_level=DEBUG job config; an existing code
	 * returns early without any change.
	 */
	private void createSandbox(User user, String code, String rootPathName, boolean makeCacheable) {
		if (sandboxManager.getCachedSandboxByCode(code) != null) {
			return; // already added
		}
		final Sandbox sandbox = new Sandbox();
		sandbox.setCode(code);
		sandbox.setName(code);
		sandbox.setOwner(user);
		
		final UserGroup us = security.getDefaultUserGroup();
		sandbox.addPermission(create(sandbox, us, PermissionType.read));
		sandbox.addPermission(create(sandbox, us, PermissionType.write));
		sandbox.addPermission(create(sandbox, us, PermissionType.execute));
		sandbox.setDistributionType(DistributionType.shared);
		sandbox.setRootPath(this.configuration.getRequiredProperty("test."+rootPathName+".rootPath"));
		// Delegates to the inherited two-argument createSandbox, which receives the cacheable
		// flag.
		createSandbox(sandbox, makeCacheable);

		JobConfig c = new JobConfig();
		c.setPropertyKey(PropertyKey.log_level.name());
		c.setValue("DEBUG");
		c.setSandbox(sandbox);
		
		Response r = graphConfigManager.createJobConfig(c);
		if (r.getType() == ResponseType.error) {
			LOGGER.error("Cannot create JobConfig for sandbox:"+sandbox+" [GC10] "+r);
		}	
	}
	
	/**
	 * Template shared by the five event-type listeners: fixed source graph
	 * graphEventListenerTypesSource.grf, fixed target graph graphEventListenerTypesTarget.grf,
	 * both in the given sandbox, and an error response is only logged.
	 */
	private void createGraphEventListener(User user, Sandbox sandbox, GraphEventType type, int timeout, String name) {
		GraphEventListener testRun = new GraphEventListener();
		testRun.setOwner(user);
		testRun.setEnabled(true);
		testRun.setGraphEventType(type);
		testRun.setTimeout(timeout);
		testRun.setSandbox(sandbox);
		testRun.setName(name);
		testRun.setGraphId("graph/graphEventListenerTypesSource.grf");
		
		TaskExecuteGraph taskDefinition = new TaskExecuteGraph();
		taskDefinition.setJobFile("graph/graphEventListenerTypesTarget.grf");
		taskDefinition.setSandbox(sandbox);
		testRun.setTask(taskDefinition);

		Response r = eventListenerManager.createEventListener(testRun);
		if (r.getType() == ResponseType.error) {
			LOGGER.error("Cannot init test for graph event listener; "+r);
		}
	}
	
	/**
	 * Creates groups, then users in the clover domain whose password equals their username, then
	 * grants sandbox permissions to two of the groups.
	 */
	private void createTestUserGroupsAndUsers() {

		Operation[] libraryAdminOperations = {
			Operation.libraries_administration,
			Operation.sandbox_list,
			Operation.sandbox_create,
			Operation.sandbox_edit,
			Operation.sandbox_delete,
			Operation.suspend_sandbox,
			Operation.open_server_console
		};

		// Same operations as the list above, plus scheduling, manual task execution, task log and
		// limited run record rights.
		Operation[] libraryAdminSchedulingOperations = {
			Operation.libraries_administration,
			Operation.sandbox_list,
			Operation.sandbox_create,
			Operation.sandbox_edit,
			Operation.sandbox_delete,
			Operation.suspend_sandbox,
			Operation.open_server_console,
			Operation.scheduling_all,
			Operation.manual_task_execution,
			Operation.task_log_all,
			Operation.run_record_list_limited
		};

		final UserGroup superAdminGroup = createUserGroup("super_admin", "Group for super admins with all permissions", Operation.all);

		// Has no operation permissions, since the varargs array is empty; its rights come only
		// from the sandbox permissions granted at the end.
		final UserGroup executeOnly = createUserGroup("execute_only_test_group", "Group for testing execute only sandboxes");
		final UserGroup readOnly = 	createUserGroup("read_only_test_group", "Group for testing read only sandboxes",
				Operation.open_server_console, Operation.run_record_all, Operation.sandbox_list);

		final UserGroup dsExecute = createUserGroup("DS_execute_test_group", "Group for testing DS - execute",Operation.data_service_execute);
		final UserGroup dsLimited = createUserGroup("DS_limited_test_group", "Group for testing DS - list_limited",Operation.data_service_list,Operation.open_server_console, Operation.run_record_all);
		final UserGroup dsEdit = createUserGroup("DS_edit_test_group", "Group for testing DS - edit",Operation.data_service_change_status,Operation.open_server_console, Operation.run_record_all);
		
		final UserGroup libraryAdministrators = createUserGroup("Library_administration_test_group", "Group for testing libraries administration permission",
				libraryAdminOperations);
		final UserGroup libraryAdministratorsWithScheduling = createUserGroup("Library_administration_with_scheduling_test_group",
				"Group for testing libraries administration with scheduling permission", libraryAdminSchedulingOperations);
		final UserGroup sandboxAdminitration = createUserGroup("Sandbox_administration_test_group", "Group for testing sandboxes", Operation.sandbox_unlimited_access);
		
		//users
		createUser("executor", "clover", "executor", executeOnly);
		createUser("super_user", "clover", "super_user", superAdminGroup);
		createUser("dsreader", "clover", "dsreader", readOnly);
		
		createUser("dsexec", "clover", "dsexec", dsExecute);
		
		createUser("dsexec_testsndbx_exec", "clover", "dsexec_testsndbx_exec", dsExecute,executeOnly);
		createUser("dsexec_testsndbx_readexec", "clover", "dsexec_testsndbx_readexec", dsExecute,readOnly,executeOnly);
		createUser("dsexec_testsndbx_read", "clover", "dsexec_testsndbx_read", dsExecute,readOnly);
		
		createUser("dsedit_testsndbx_exec", "clover", "dsedit_testsndbx_exec", dsEdit,executeOnly);
		createUser("dsedit_testsndbx_all", "clover", "dsedit_testsndbx_all", dsEdit,executeOnly,readOnly);
		
		createUser("dslimited_testsndbx_exec", "clover", "dslimited_testsndbx_exec", dsLimited,executeOnly);
		createUser("dslimited_testsndbx_read", "clover", "dslimited_testsndbx_read", dsLimited,readOnly);
		createUser("dslimited_testsndbx_readexec", "clover", "dslimited_testsndbx_readexec", dsLimited,executeOnly,readOnly);
		
		createUser("dslimited_exec", "clover", "dslimited_exec", dsLimited,dsEdit);

		createUser(LIBRARY_ADMINISTRATOR_CODE, "clover", LIBRARY_ADMINISTRATOR_CODE, libraryAdministrators);
		createUser(LIBRARY_ADMINISTRATOR_WITH_SCHEDULING_CODE, "clover", LIBRARY_ADMINISTRATOR_WITH_SCHEDULING_CODE, libraryAdministratorsWithScheduling);
		createUser("sandbox_administrator", "clover", "sandbox_administrator", sandboxAdminitration);

		
		//sandboxes
		addSandboxPermissions(TEST_SCENARIOS_SANDBOX_CODE, executeOnly, PermissionType.execute);
		addSandboxPermissions(TEST_SANDBOX_CODE, executeOnly, PermissionType.execute);
		addSandboxPermissions(TEST_SANDBOX_CODE, readOnly, PermissionType.read);
		addSandboxPermissions("test-data", executeOnly, PermissionType.write);
		addSandboxPermissions("default", executeOnly, PermissionType.read);
		
	}
	
	/**
	 * The ops null check matters only for an explicit null argument, since omitted varargs arrive
	 * as an empty array. The map is updated only when the create succeeds, but the response bean
	 * is returned either way.
	 */
	private UserGroup createUserGroup(String code, String description, Operation... ops) {
		UserGroup newGroup = new UserGroup();
		newGroup.setCode(code);
		newGroup.setName(newGroup.getCode());
		newGroup.setDescription(description);
		if (ops != null) {
			for (Operation op : ops) {
				newGroup.addOperationPermission(op);
			}
		}
		Response r = security.createUserGroup(newGroup);
		if (r.getType() == ResponseType.error) {
			LOGGER.warn("UserGroup creating error: " + r.getMessages());
		}else {
			userGroupsByCode.put(code, (UserGroup) r.getBean());
		}
		return (UserGroup) r.getBean();
	}
	
	/**
	 * Passes the password as both the password and its confirmation; groups are attached before
	 * the create call, and only successful users enter usersByCode.
	 */
	private User createUser(String username, String domain, String pass, UserGroup... groups) {
		User user= new User();
		user.setUsername(username);
		user.setDomain(domain);
		if(groups != null) {
			for (UserGroup userGroup : groups) {
				user.addStandardGroup(userGroup);
			}
		}
		Response resp = security.createUserWithPassword(user, pass, pass, false);
		if (resp.getType() == ResponseType.error) {
			LOGGER.warn("LDAP user creation error: " + resp.getMessages());
		}else {
			usersByCode.put(username, (User) resp.getBean());
		}
		return (User) resp.getBean();
	}

	/**
	 * Adds every given permission to the cached sandbox object, then saves it and calls
	 * sandboxUpdated; any exception from saving is logged, not rethrown.
	 */
	private void addSandboxPermissions(String sandboxCode, UserGroup userGroup, PermissionType... permTypes) {
		final Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			LOGGER.warn("Sandbox "+sandboxCode+" does not exist. Cannot add permission on it.");
			return;
		}
		for (PermissionType permissionType : permTypes) {
			addSandboxPermission(sandbox, userGroup, permissionType);
		}
		try {
			sandboxManager.updateSandbox(sandbox);
			sandboxUpdated(sandbox);
			LOGGER.info(getName()+" Sandbox "+sandbox.getName()+" updated");
		} catch (Exception e) {
			LOGGER.error(getName()+" Can't update sandbox "+sandbox, e);
		}
	}
	
	private void addSandboxPermission(Sandbox sandbox, UserGroup userGroup, PermissionType permissionType) {
		sandbox.addPermission(create(sandbox, userGroup, permissionType));
	}
	
	/**
	 * runDataServiceJob creates jobs through dataServiceJobManager and checks the response, while
	 * persistDataServiceJob writes through persistenceService with an enabled flag. test_echo_copy
	 * is stored three times: enabled and then disabled for the admin, and enabled for
	 * dsexec_testsndbx_exec. The last job is public and owned by dsexec_testsndbx_readexec.
	 */
	private void createTestDataServiceJobs(User user) {
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_simple_generator.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_echo.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_simple_copy.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_required_parameters.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_custom_success_status_code.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_component_error_custom_status_code.rjob", user);
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/invalid_url_params.rjob", user);
		persistDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_echo_copy.rjob", user);
		persistDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_echo_copy.rjob", user, false);
		persistDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_notexists.rjob", user);
		persistDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_echo_copy.rjob", usersByCode.get("dsexec_testsndbx_exec"));
		runDataServiceJob(TEST_SANDBOX_CODE, "data-service/test_public.rjob", usersByCode.get("dsexec_testsndbx_readexec"), true);
	}

	private void runDataServiceJob(String sandboxCode, String jobFile, User user) {
		runDataServiceJob(sandboxCode, jobFile, user, false);
	}
	
	private void runDataServiceJob(String sandboxCode, String jobFile, User user, boolean publicAccess) {
		DataServiceJob job = createDataServiceJobObject(sandboxCode, jobFile, user, publicAccess);

		try {
			Response r = dataServiceJobManager.createJob(job);
			if (r.getType() == ResponseType.ok) {
				LOGGER.info(getName() + " DataService job " + job.getJobFile() + " created");
			} else {
				// Reads the first message of the response; an empty message list throws, and the
				// catch below logs that.
				LOGGER.error(getName() + " Can't create DataService job " + job + " : " + r.getMessages().get(0).toString());
			}
		} catch (Exception e) {
			LOGGER.error(getName()+" Can't create DataService job "+job, e);
		}
	}

	private DataServiceJob createDataServiceJobObject(String sandboxCode, String jobFile, User owner) {
		return createDataServiceJobObject(sandboxCode, jobFile, owner, false);
	}
	/**
	 * The sandbox is null when the code is unknown. Every job saves run records and gets a health
	 * configuration before being returned.
	 */
	private DataServiceJob createDataServiceJobObject(String sandboxCode, String jobFile, User owner, boolean publicAccess) {
		final Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		DataServiceJob job = new DataServiceJob();
		job.setSandbox(sandbox);
		job.setJobFile(jobFile);
		job.setOwner(owner);
		job.setPublicAccess(publicAccess);
		job.setSaveRunRecord(true);
		HealthConfigurationCreator.create(job);
		return job;
	}	
	
	private void persistDataServiceJob(String sandboxCode, String jobFile, User owner) {
		persistDataServiceJob(sandboxCode, jobFile, owner, true);
	}
	
	/**
	 * The enabled flag is set on the built object before persisting; any exception from persisting
	 * is logged, and the install continues.
	 */
	private void persistDataServiceJob(String sandboxCode, String jobFile, User owner, boolean enabled) {
		DataServiceJob job = createDataServiceJobObject(sandboxCode, jobFile, owner);
		job.setEnabled(enabled);
		
		try {
			persistenceService.createDataServiceJob(job);
			LOGGER.info(getName() + " DataService job " + job.getJobFile() + " created");
		} catch (Exception e) {
			LOGGER.error(getName()+" Can't create DataService job "+job, e);
		}
	}

	@Resource
	public void setTempSpaceManager(final TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}
	
	@Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}
	
	
}
