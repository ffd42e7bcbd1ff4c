/*
 * Builds two standalone MockMvc instances once, one for the sandboxes controller and one for the
 * server controller wired with cluster, configuration and licence services, sharing one
 * administrator session. The first test creates a second shared sandbox so the Examples
 * configuration export can be shown to leave it out; the second downloads the support package
 * twice to show a repeated collection still succeeds. Raw responses are read rather than
 * RestApi.call because the bodies are XML and zip, not JSON.
 */
package com.tordarel.server.api.rest.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.tordarel.server.api.rest.v1.SandboxesApiController;
import com.tordarel.server.api.rest.v1.ServerApiController;
import com.tordarel.server.api.rest.v1.cluster.ClusterNodesService;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;
import com.tordarel.server.api.rest.v1.server.ConfigurationResource;
import com.tordarel.server.api.rest.v1.server.LicenseResource;

/**
 * A sandbox configuration export holds that sandbox alone; the support
 * package is collected with the bundled default settings, twice in a row.
 */
public class SandboxConfigurationAndSupportPackageTest {

	private static MockMvc sandboxes;
	private static MockMvc server;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		SandboxesApiController sandboxesController = new SandboxesApiController();
		sandboxesController.setSandboxService(RestApi.bean("sandboxService", SandboxService.class));
		sandboxes = RestApi.mvc(sandboxesController);
		ServerApiController serverController = new ServerApiController();
		serverController.setClusterService(RestApi.bean("clusterService", ClusterNodesService.class));
		serverController.setConfigurationService(RestApi.bean("configurationService", ConfigurationResource.class));
		serverController.setLicenseService(RestApi.bean("licenseService", LicenseResource.class));
		server = RestApi.mvc(serverController);
		admin = RestApi.admin();
	}

	@Test
	public void sandboxConfigurationHoldsThatSandboxAlone() throws Exception {
		// The rootPath keeps ${sandboxes.home} literally and leaves its resolution to the server.
		MockHttpServletResponse created = sandboxes.perform(post("/sandboxes").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"cfgOther\",\"name\":\"cfgOther\",\"type\":\"shared\",\"rootPath\":\"${sandboxes.home}/cfgOther\"}"))
				.andReturn().getResponse();
		// The body serves as the assertion message, so a refused creation shows the server's
		// reason.
		assertEquals(created.getContentAsString(), 201, created.getStatus());

		MockHttpServletResponse response = sandboxes.perform(get("/sandboxes/Examples/configuration").session(admin)).andReturn().getResponse();
		String xml = response.getContentAsString();
		assertEquals(xml, 200, response.getStatus());
		// The code "Examples" must appear as element text.
		assertTrue(xml, xml.contains(">Examples<"));
		// Any mention of the other sandbox anywhere in the XML fails the test.
		assertFalse(xml, xml.contains("cfgOther"));
	}

	@Test
	public void supportPackageDownloadsWithDefaultSettings() throws Exception {
		// The second pass catches any state left by the first collection that would break a
		// repeat.
		for (int i = 0; i < 2; i++) {
			MockHttpServletResponse response = server.perform(get("/server/support-package").session(admin)).andReturn().getResponse();
			assertEquals(response.getContentAsString(), 200, response.getStatus());
			byte[] zip = response.getContentAsByteArray();
			// A zip begins with the bytes 'P' and 'K'; the length check makes sure there is more
			// than the signature.
			assertTrue(zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');
		}
	}
}
