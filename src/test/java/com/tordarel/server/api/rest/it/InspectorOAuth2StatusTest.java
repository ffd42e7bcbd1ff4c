/*
 * Writes an OAuth2 connection file into the Examples sandbox's conn folder and a minimal graph
 * whose connection points at it through ${CONN_DIR}, then asks the job inspector's REST endpoint
 * for that connection's status without forcing a refresh.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.inspector.controller.JobsController;
import com.tordarel.server.api.inspector.controller.job.JobResource;

/** The job inspector's OAuth2 status of a connection configured in the usual ${CONN_DIR} file. */
public class InspectorOAuth2StatusTest {

	@Test
	public void statusOfAConnectionInTheConnectionsFolder() throws Exception {
		// Files.write truncates existing files, so repeated runs overwrite the same config and
		// graph.
		Path examples = TestServer.home().toPath().resolve("sandboxes/Examples");
		Files.createDirectories(examples.resolve("conn"));
		// Client id and the two server endpoints only; no token is written.
		Files.write(examples.resolve("conn/inspector.cfg"), "clientId=inspector\nauthorizationServerUrl=http://localhost/auth\ntokenServerUrl=http://localhost/token\n"
				.getBytes(StandardCharsets.UTF_8));
		// A single TRASH node in phase 0, so the graph holds little besides the connection; its
		// parameters are loaded from workspace.prm.
		Files.write(examples.resolve("graph/OAuth2Status.grf"), ("<Graph id=\"OAuth2Status\" nature=\"graph\"><Global>"
				+ "<Connection config=\"${CONN_DIR}/inspector.cfg\" id=\"OAUTH\" type=\"OAUTH2\"/>"
				+ "<GraphParameters><GraphParameterFile fileURL=\"workspace.prm\"/></GraphParameters></Global>"
				+ "<Phase number=\"0\"><Node id=\"TRASH\" type=\"TRASH\"/></Phase></Graph>").getBytes(StandardCharsets.UTF_8));
		JobsController controller = new JobsController();
		controller.setJobInspectorService(RestApi.bean("jobInspectorService", JobResource.class));

		String status = call(RestApi.mvc(controller), get("/jobs/oauth2-connection/status").param("sandboxCode", "Examples")
				.param("path", "graph/OAuth2Status.grf").param("connectionName", "OAUTH").param("forceRefresh", "false")
				.session(RestApi.admin()), 200).toString();
		// Compares the whole serialized body, so a change of field order or any extra field breaks
		// the test.
		assertEquals("{\"connectionId\":\"OAUTH\",\"authorized\":false}", status);
	}
}
