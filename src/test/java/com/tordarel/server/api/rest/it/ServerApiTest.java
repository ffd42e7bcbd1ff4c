/*
 * Checks the REST v1 server administration endpoints on a MockMvc over a ServerApiController that
 * is given the running server's cluster, configuration and licence beans by name. The tests read
 * the local node's status, export the configuration's users as an XML attachment, suspend and
 * resume the server, reset the lookup cache, and send an exported file back as a dry-run import.
 * The suspend test always resumes in finally and expects READY afterwards, so the shared server is
 * left running for the other tests.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.ServerApiController;
import com.tordarel.server.api.rest.v1.cluster.ClusterNodesService;
import com.tordarel.server.api.rest.v1.server.ConfigurationResource;
import com.tordarel.server.api.rest.v1.server.LicenseResource;

/** REST v1 server administration: status, suspend and resume, configuration export. */
public class ServerApiTest {

	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		ServerApiController controller = new ServerApiController();
		// The controller is built outside Spring, so each of its three services is injected
		// through its setter before the MockMvc wraps it.
		controller.setClusterService(RestApi.bean("clusterService", ClusterNodesService.class));
		controller.setConfigurationService(RestApi.bean("configurationService", ConfigurationResource.class));
		controller.setLicenseService(RestApi.bean("licenseService", LicenseResource.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	@Test
	public void statusIsTheReadyLocalNode() throws Exception {
		JsonNode node = call(mvc, get("/server").session(admin), 200);
		assertEquals("ClusterNode", node.get("@type").asText());
		assertEquals("READY", node.get("status").asText());
		// Only the end of the suspend link is checked, so the test does not depend on how the link
		// starts.
		assertTrue(node.get("@links").get("suspend").asText().endsWith("/server/suspend"));
	}

	@Test
	public void exportsTheUsersOfTheConfiguration() throws Exception {
		// The export is read as a raw response rather than through call, because its body is XML
		// and not JSON.
		MockHttpServletResponse response = mvc.perform(get("/server/configuration").param("include", "users")
				.session(admin)).andReturn().getResponse();
		String xml = response.getContentAsString();
		assertEquals(xml, 200, response.getStatus());
		// The export is expected to be sent as a file download.
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename="));
		// The installed administrator's username must appear in a users-only export.
		assertTrue(xml, xml.contains("clover"));
	}

	@Test
	public void suspendsAndResumesTheServer() throws Exception {
		MockHttpServletResponse suspended;
		try {
			suspended = mvc.perform(post("/server/suspend").session(admin)).andReturn().getResponse();
			// Either 200 or 202 is accepted for the suspend answer.
			assertTrue(suspended.getContentAsString(), suspended.getStatus() == 200 || suspended.getStatus() == 202);
			// Only the word SUSPEND is looked for in the body, so any status text containing it
			// passes.
			assertTrue(suspended.getContentAsString(), suspended.getContentAsString().contains("SUSPEND"));
		} finally {
			// Runs even when the suspend assertions fail, so the server never stays suspended for
			// later tests.
			JsonNode resumed = call(mvc, post("/server/resume").session(admin), 200);
			assertEquals("READY", resumed.get("status").asText());
		}
	}

	/** the administrators' data_sets_server_admin is full Data Manager administration */
	@Test
	public void lookupCacheResetByTheDataSetAdministrator() throws Exception {
		// Only the 200 status is checked; the body is not inspected.
		call(mvc, post("/server/lookup-cache/reset").session(admin), 200);
	}

	@Test
	public void unknownIncludeIsABadRequest() throws Exception {
		// An include value naming no part of the configuration must be refused with 400.
		call(mvc, get("/server/configuration").param("include", "noSuchPart").session(admin), 400);
	}

	/** testConfiguration asks for a dry run: the import reports what it would do and changes nothing */
	@Test
	public void testConfigurationImportIsADryRun() throws Exception {
		// The server's own users export is reused as the upload, so the import gets a file it
		// already accepts.
		byte[] exported = mvc.perform(get("/server/configuration").param("include", "users").session(admin))
				.andReturn().getResponse().getContentAsByteArray();
		JsonNode result = call(mvc, multipart("/server/configuration")
				.file(new MockMultipartFile("file", "configuration.xml", "application/xml", exported))
				.param("testConfiguration", "true").session(admin), 200);
		// The dry-run report is found by searching the messages as text, so its position in the
		// list does not matter.
		assertTrue(result.toString(), result.get("messages").toString().contains("dry run complete"));
	}
}
