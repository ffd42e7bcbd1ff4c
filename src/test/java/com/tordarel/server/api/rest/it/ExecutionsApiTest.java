/*
 * Drives the executions REST controller through a standalone MockMvc built once, with its
 * execution service taken from the started test server and one administrator session shared by all
 * four tests. The main test posts a run, expects a 400 that names the missing licence, then lists
 * runs filtered by sandbox and job file and follows the first member's runId to the detail,
 * tracking and children endpoints. The other tests cover an abort with nothing running, an unknown
 * sandbox and unknown or non-numeric run ids.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.ExecutionsApiController;
import com.tordarel.server.api.rest.v1.execution.ExecutionResource;

/**
 * REST v1 executions. Without a licence a run request is refused with the server's licence
 * message, but the refused run is recorded and can be listed and read.
 */
public class ExecutionsApiTest {

	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		ExecutionsApiController controller = new ExecutionsApiController();
		controller.setExecutionService(RestApi.bean("executionService", ExecutionResource.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	/**
	 * Builds the JSON body by plain concatenation, so the sandbox code must hold no quote or
	 * backslash; "Examples" gives
	 * {"sandboxCode":"Examples","jobFile":"graph/SubgraphsSimplifyingGraph.grf"}.
	 */
	private static String runRequest(String sandbox) {
		return "{\"sandboxCode\":\"" + sandbox + "\",\"jobFile\":\"" + GRAPH + "\"}";
	}

	@Test
	public void runIsRefusedWithoutLicenceAndTheRefusedRunIsRecorded() throws Exception {
		JsonNode error = call(mvc, post("/executions").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content(runRequest("Examples")), 400);
		// The refusal texts sit in the array under details.messages, so the test serializes the
		// array and searches it as one string.
		String messages = error.get("details").get("messages").toString();
		assertTrue(messages, messages.contains("No valid server licence is installed"));

		JsonNode list = call(mvc, get("/executions").param("sandboxCode", "Examples").param("jobFile", GRAPH)
				.session(admin), 200);
		// At least one member, not exactly one, because any earlier run of the same job in the
		// same sandbox also matches the filter.
		assertTrue(list.toString(), list.get("@totalItems").asInt() >= 1);
		// Only the first member is read; the jobFile and username checks below confirm it is a run
		// of this job.
		JsonNode run = list.get("members").get(0);
		assertEquals(GRAPH, run.get("jobFile").asText());
		assertEquals("clover", run.get("username").asText());

		long runId = run.get("runId").asLong();
		JsonNode one = call(mvc, get("/executions/" + runId).session(admin), 200);
		assertEquals(runId, one.get("runId").asLong());
		assertEquals("Examples", one.get("sandboxCode").asText());
		// Tracking must report the same status as the detail, whatever that status is.
		JsonNode tracking = call(mvc, get("/executions/" + runId + "/tracking").session(admin), 200);
		assertEquals(one.get("status").asText(), tracking.get("status").asText());
		// The refused run started no child runs, so its children collection is empty.
		assertEquals(0, call(mvc, get("/executions/" + runId + "/children").session(admin), 200).get("@totalItems").asInt());
	}

	@Test
	public void abortOfASandboxJobWithNothingRunningAbortsNothing() throws Exception {
		JsonNode aborted = call(mvc, post("/executions/abort").param("sandboxCode", "Examples").param("jobFile", GRAPH)
				.session(admin), 200);
		// With nothing running, the abort answers an empty collection rather than an error.
		assertEquals(0, aborted.get("@totalItems").asInt());
	}

	@Test
	public void runInAnUnknownSandboxIsRefused() throws Exception {
		JsonNode error = call(mvc, post("/executions").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content(runRequest("NoSuchSandbox")), 400);
		assertTrue(error.toString(), error.get("details").get("messages").toString().contains("Sandbox 'NoSuchSandbox' not found"));
	}

	@Test
	public void unknownOrNonNumericRunIdIsNotFound() throws Exception {
		JsonNode error = call(mvc, get("/executions/987654321").session(admin), 404);
		assertTrue(error.get("message").asText().startsWith("Execution was not found"));
		// A non-numeric id is also a 404, not a parameter conversion error; its body is not
		// inspected.
		call(mvc, get("/executions/abc").session(admin), 404);
	}
}
