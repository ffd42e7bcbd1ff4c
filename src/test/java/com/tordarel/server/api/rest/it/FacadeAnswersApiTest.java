/*
 * Checks the answers of many REST controllers, each mounted on its own standalone MockMvc by a
 * small factory or inline, with its services fetched as beans of the test server that setUp
 * starts. One administrator session is shared by all tests. Most requests go through RestApi.call,
 * which asserts the status and parses the JSON body; the icon test reads the raw response because
 * its body is an image. monitorLifecycle needs the server to hold at least one schedule, and
 * jobContentByRunId needs at least one recorded run, which it creates itself.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.TestServer;
import com.tordarel.server.api.inspector.controller.EdgeDebugController;
import com.tordarel.server.api.inspector.controller.JobsController;
import com.tordarel.server.api.inspector.controller.job.JobResource;
import com.tordarel.server.api.inspector.edgedebug.EdgeDebugService;
import com.tordarel.server.api.rest.v1.DashboardsApiController;
import com.tordarel.server.api.rest.v1.DataServicesApiController;
import com.tordarel.server.api.rest.v1.LibrariesApiController;
import com.tordarel.server.api.rest.v1.ListenersApiController;
import com.tordarel.server.api.rest.v1.SchedulesApiController;
import com.tordarel.server.api.rest.v1.UsersApiController;
import com.tordarel.server.api.rest.v1.dashboards.DashboardResource;
import com.tordarel.server.api.rest.v1.dashboards.MonitorResource;
import com.tordarel.server.api.rest.v1.dataservice.DataServiceResource;
import com.tordarel.server.api.rest.v1.library.LibraryResource;
import com.tordarel.server.api.rest.v1.listeners.ListenerService;
import com.tordarel.server.api.rest.v1.schedules.ScheduleResource;
import com.tordarel.server.api.rest.v1.users.UserOperation;
import com.tordarel.server.api.wrangler.controllers.SourcesController;
import com.tordarel.server.api.wrangler.controllers.WorkspacesController;
import com.tordarel.server.api.wrangler.service.preview.PreviewService;
import com.tordarel.server.api.wrangler.session.WorkspaceService;
import com.tordarel.server.api.wrangler.source.SourceService;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.persistent.RunRecord;

/** REST calls whose answers depend on the facade's form (unknown ids, monitors, job content, workspace lists, icons, links). */
public class FacadeAnswersApiTest {

	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		// Started here as well because jobContentByRunId uses the facade directly before any
		// MockMvc is built.
		TestServer.start();
		admin = RestApi.admin();
	}

	/**
	 * Each call builds a fresh controller and MockMvc; only the fetched service beans are shared
	 * between calls.
	 */
	private static MockMvc schedules() {
		SchedulesApiController controller = new SchedulesApiController();
		controller.setScheduleService(RestApi.bean("scheduleService", ScheduleResource.class));
		return RestApi.mvc(controller);
	}

	private static MockMvc dashboards() {
		DashboardsApiController controller = new DashboardsApiController();
		controller.setDashboardService(RestApi.bean("dashboardService", DashboardResource.class));
		controller.setMonitorService(RestApi.bean("monitorService", MonitorResource.class));
		return RestApi.mvc(controller);
	}

	private static MockMvc inspectorJobs() {
		JobsController controller = new JobsController();
		controller.setJobInspectorService(RestApi.bean("jobInspectorService", JobResource.class));
		return RestApi.mvc(controller);
	}

	private static long idOf(JsonNode resource) {
		String self = resource.get("@self").asText();
		return Long.parseLong(self.substring(self.lastIndexOf('/') + 1));
	}

	/** Unknown ids answer the resources' own 404. */
	@Test
	public void unknownIdsAreNotFound() throws Exception {
		// 987654 is an id that no resource of this server is expected to have.
		call(schedules(), post("/schedules/987654/reset-status").session(admin), 404);

		ListenersApiController listeners = new ListenersApiController();
		listeners.setListenerService(RestApi.bean("listenerService", ListenerService.class));
		MockMvc listenerMvc = RestApi.mvc(listeners);
		call(listenerMvc, get("/listeners/987654").session(admin), 404);
		call(listenerMvc, post("/listeners/987654/enable").session(admin), 404);
		call(listenerMvc, post("/listeners/987654/reset-status").session(admin), 404);

		DataServicesApiController dataServices = new DataServicesApiController();
		dataServices.setDataServiceService(RestApi.bean("dataServiceService", DataServiceResource.class));
		MockMvc dataServiceMvc = RestApi.mvc(dataServices);
		call(dataServiceMvc, post("/data-services/987654/disable").session(admin), 404);
		call(dataServiceMvc, post("/data-services/987654/reset-status").session(admin), 404);

		LibrariesApiController libraries = new LibrariesApiController();
		libraries.setLibraryService(RestApi.bean("libraryService", LibraryResource.class));
		call(RestApi.mvc(libraries), get("/libraries/NoSuchLibrary").session(admin), 404);

		call(dashboards(), post("/dashboards/987654/copy").session(admin), 404);

		WorkspacesController workspaces = new WorkspacesController();
		workspaces.setWorkspaceService(RestApi.bean("workspaceService", WorkspaceService.class));
		call(RestApi.mvc(workspaces), get("/workspaces/Examples").session(admin), 404);

		// Unlike the other calls, this check also reads the message, to show the 404 comes from
		// the edge debug service itself.
		EdgeDebugController edgeDebug = new EdgeDebugController();
		edgeDebug.setService(RestApi.bean("service", EdgeDebugService.class));
		// the service's own "not found"
		assertTrue(call(RestApi.mvc(edgeDebug), get("/edgedebug/info").param("runId", "987654")
				.param("edgeId", "Edge0").session(admin), 404).get("message").asText().startsWith("Job with runId '987654' not found"));
	}

	/** A monitor is created, listed, read, updated and deleted, and its dashboard copied with it. */
	@Test
	public void monitorLifecycle() throws Exception {
		MockMvc mvc = dashboards();
		// Takes the @self link of the first schedule listed; the test breaks if the server has no
		// schedule.
		String schedule = call(schedules(), get("/schedules").session(admin), 200).get("members").get(0).get("@self").asText();
		// A fresh non-default dashboard, so the monitor counts below start from zero.
		long board = idOf(call(mvc, post("/dashboards").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"monitor board\",\"isDefault\":false}"), 201));
		// The monitor refers to the schedule by its @self link and an @type of Schedule.
		JsonNode monitor = call(mvc, post("/dashboards/" + board + "/monitors").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"m1\",\"items\":[{\"@self\":\"" + schedule + "\",\"@type\":\"Schedule\"}]}"), 201);
		// The monitor's own status is nested as status.status and must read "ok" right after
		// creation.
		assertEquals("ok", monitor.get("status").get("status").asText());
		long id = idOf(monitor);
		assertEquals(1, call(mvc, get("/dashboards/" + board + "/monitors").session(admin), 200).get("@totalItems").asInt());
		// The dashboard itself also lists the new monitor.
		assertEquals(1, call(mvc, get("/dashboards/" + board).session(admin), 200).get("monitors").size());
		// The PUT replaces the name and empties the item list; its answer already carries the new
		// name.
		assertEquals("m2", call(mvc, put("/dashboards/" + board + "/monitors/" + id).session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"m2\",\"items\":[]}"), 200).get("name").asText());

		// Copied while the monitor still exists, so the copy, a new dashboard with its own id,
		// carries one monitor.
		JsonNode copy = call(mvc, post("/dashboards/" + board + "/copy").session(admin), 201);
		assertEquals(1, copy.get("monitors").size());

		call(mvc, delete("/dashboards/" + board + "/monitors/" + id).session(admin), 204);
		// After deletion the monitor can no longer be read.
		call(mvc, get("/dashboards/" + board + "/monitors/" + id).session(admin), 404);
		// Removes both dashboards so the test leaves no data behind.
		call(mvc, delete("/dashboards/" + board).session(admin), 204);
		call(mvc, delete("/dashboards/" + idOf(copy)).session(admin), 204);
	}

	/** Job content by runId alone. */
	@Test
	public void jobContentByRunId() throws Exception {
		String token = TestServer.login();
		try {
			// The run is expected to be refused; the call may throw, and either way a run record
			// must exist for the next step.
			TestServer.facade().executeJobAsync(token, new GraphExecutionCommand("test", null, "Examples", GRAPH, null, null, true, null, null, null));
		} catch (Exception refusedByLicence) {
			// the refused run is recorded all the same
		}
		// Takes whatever record the empty filter returns first, offset 0 and page size 1; only
		// some valid run id is needed.
		RunRecord run = TestServer.facade().findRunRecords(token, new RunRecordFilter(), null, 0, 1).get(0);
		JsonNode content = call(inspectorJobs(), get("/jobs/content").param("runId", String.valueOf(run.getId())).session(admin), 200);
		// The content must be a real JSON value, not a JSON null.
		assertFalse(content.toString(), content.isNull());
	}

	/** The workspace lists take the workspace id and answer not found for an unknown one or a sandbox that is no workspace. */
	@Test
	public void sourcesOfAnUnknownWorkspaceAreNotFound() throws Exception {
		SourcesController sources = new SourcesController();
		sources.setSourceService(RestApi.bean("sourceService", SourceService.class));
		sources.setDataPreviewService(RestApi.bean("dataPreviewService", PreviewService.class));
		call(RestApi.mvc(sources), get("/sources").param("workspaceId", "NoSuchWorkspace").session(admin), 404);
		// Examples is a sandbox but not a workspace, so it is not found just like an unknown id.
		call(RestApi.mvc(sources), get("/sources").param("workspaceId", "Examples").session(admin), 404);
	}

	/** Every component has an icon. */
	@Test
	public void componentIconIsAnImage() throws Exception {
		// Performed directly rather than through RestApi.call, because the body is image bytes and
		// not JSON.
		MockHttpServletResponse response = inspectorJobs().perform(get("/jobs/icon").param("typeId", "DATA_GENERATOR")
				.param("size", "32").session(admin)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		// Any non-empty body passes; the image format is not checked.
		assertTrue(response.getContentAsByteArray().length > 0);
	}

	/** No empty resetStatus link of a schedule (its status carries the reset link); users have their @self. */
	@Test
	public void linksAreFilled() throws Exception {
		JsonNode schedule = call(schedules(), get("/schedules").session(admin), 200).get("members").get(0);
		assertFalse(schedule.get("@links").has("resetStatus"));
		assertTrue(schedule.get("status").get("@links").get("reset").asText().endsWith("/reset-status"));

		UsersApiController users = new UsersApiController();
		users.setUserService(RestApi.bean("userService", UserOperation.class));
		// Assumes the administrator is the first user listed.
		JsonNode user = call(RestApi.mvc(users), get("/users").session(admin), 200).get("members").get(0);
		assertTrue(user.toString(), user.get("@self").asText().endsWith("/users/" + TestServer.ADMIN));
	}
}
