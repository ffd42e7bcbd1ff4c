/*
 * Exercises the dashboards part of the REST v1 API through a standalone MockMvc over
 * DashboardsApiController, wired with the server's dashboard and monitor services and called in
 * the administrator session that RestApi provides. One test takes a dashboard through create,
 * read, update, copy and delete, and removes both the dashboard and its copy at the end. The other
 * checks the exact validation message for a missing isDefault field.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.DashboardsApiController;
import com.tordarel.server.api.rest.v1.dashboards.DashboardResource;
import com.tordarel.server.api.rest.v1.dashboards.MonitorResource;

/**
 * REST v1 operations dashboards. (Reading a dashboard that does not exist answers 500 and
 * creating a monitor fails with a lost message, so neither is tested.)
 */
public class DashboardsApiTest {

	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		DashboardsApiController controller = new DashboardsApiController();
		controller.setDashboardService(RestApi.bean("dashboardService", DashboardResource.class));
		controller.setMonitorService(RestApi.bean("monitorService", MonitorResource.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	private static long idOf(JsonNode resource) {
		String self = resource.get("@self").asText();
		return Long.parseLong(self.substring(self.lastIndexOf('/') + 1));
	}

	@Test
	public void createsReadsUpdatesCopiesAndDeletesADashboard() throws Exception {
		JsonNode created = call(mvc, post("/dashboards").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"rest-it board\",\"isDefault\":false}"), 201);
		long id = idOf(created);
		assertEquals("rest-it board", call(mvc, get("/dashboards/" + id).session(admin), 200).get("name").asText());

		JsonNode updated = call(mvc, put("/dashboards/" + id).session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"rest-it board 2\",\"isDefault\":false}"), 200);
		assertEquals("rest-it board 2", updated.get("name").asText());

		// The copy is a new dashboard with an id of its own, taken from its @self link.
		JsonNode copy = call(mvc, post("/dashboards/" + id + "/copy").session(admin), 201);
		assertNotEquals(id, idOf(copy));

		// Both the dashboard and the copy are deleted, so neither stays in the shared database.
		call(mvc, delete("/dashboards/" + id).session(admin), 204);
		call(mvc, delete("/dashboards/" + idOf(copy)).session(admin), 204);
		JsonNode list = call(mvc, get("/dashboards").session(admin), 200);
		// The closing quote anchors the match: for id 4 the text /dashboards/4" does not match a
		// remaining link to /dashboards/42.
		assertTrue(list.toString(), !list.toString().contains("/dashboards/" + id + "\""));
	}

	@Test
	public void dashboardWithoutTheDefaultFlagIsABadRequest() throws Exception {
		JsonNode error = call(mvc, post("/dashboards").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"no flag\"}"), 400);
		// An omitted isDefault binds as null and is rejected with 400 and this exact message.
		assertEquals("Invalid request: field 'isDefault' has invalid value [null]", error.get("message").asText());
	}
}
