/*
 * Checks the REST v1 schedule endpoints through a MockMvc built around one SchedulesApiController,
 * whose schedule service is the running server's bean named scheduleService. Every test that needs
 * a schedule takes the first member of the schedule list, so the tests need at least one schedule
 * to exist on the server. The state toggling test works on that shared schedule and puts it back
 * to enabled, so the other tests see the same schedule as before.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.SchedulesApiController;
import com.tordarel.server.api.rest.v1.schedules.ScheduleResource;

/** REST v1 schedules on the schedules the first-start installers create. */
public class SchedulesApiTest {

	/**
	 * Built once in setUp and shared by every test, along with the admin session.
	 */
	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		SchedulesApiController controller = new SchedulesApiController();
		// The controller is created with new rather than by Spring, so its service has to be set
		// here by hand.
		controller.setScheduleService(RestApi.bean("scheduleService", ScheduleResource.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	private static long installedScheduleId() throws Exception {
		JsonNode list = call(mvc, get("/schedules").session(admin), 200);
		// The list body is the failure message, so an empty result shows what the server sent.
		assertTrue(list.toString(), list.get("@totalItems").asInt() > 0);
		String self = list.get("members").get(0).get("@self").asText();
		// The id is whatever follows the last slash of the link; for example a link ending
		// "/schedules/7" gives the substring "7" and the id 7.
		return Long.parseLong(self.substring(self.lastIndexOf('/') + 1));
	}

	@Test
	public void listsAndGetsASchedule() throws Exception {
		long id = installedScheduleId();
		JsonNode schedule = call(mvc, get("/schedules/" + id).session(admin), 200);
		assertEquals("Schedule", schedule.get("@type").asText());
		// The status object is nested inside the schedule, so the field is read twice.
		assertEquals("ok", schedule.get("status").get("status").asText());
	}

	@Test
	public void disablesEnablesAndResetsTheStatus() throws Exception {
		long id = installedScheduleId();
		try {
			// Re-enabling sits in finally, so a failed disable assertion still leaves the shared
			// schedule enabled for later tests.
			assertFalse(call(mvc, post("/schedules/" + id + "/disable").session(admin), 200).get("enabled").asBoolean());
		} finally {
			assertTrue(call(mvc, post("/schedules/" + id + "/enable").session(admin), 200).get("enabled").asBoolean());
		}
		// The status is reset only after the schedule is enabled again.
		JsonNode reset = call(mvc, post("/schedules/" + id + "/reset-status").session(admin), 200);
		assertEquals("ok", reset.get("status").get("status").asText());
	}

	@Test
	public void unknownScheduleIsNotFound() throws Exception {
		// The id is taken to be unused, so the 404 comes with the controller's not-found message.
		assertEquals("Schedule was not found", call(mvc, get("/schedules/987654321").session(admin), 404).get("message").asText());
	}
}
