/*
 * Tests the sandboxes controller on one standalone MockMvc built in setUp, with every request
 * under one administrator session except in the unauthorized test, which sends no session or a
 * made-up token. It covers listing and reading the bundled Examples sandbox, suspend and resume,
 * creation, zip and XML downloads and an unknown code. The suspend test resumes Examples in a
 * finally block, so later tests do not find it suspended.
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
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.SandboxesApiController;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;

/** REST v1 sandboxes through SandboxesApiController wired with the server's sandboxService. */
public class SandboxesApiTest {

	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		SandboxesApiController controller = new SandboxesApiController();
		controller.setSandboxService(RestApi.bean("sandboxService", SandboxService.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	@Test
	public void listsAndGetsTheBundledSandbox() throws Exception {
		JsonNode list = call(mvc, get("/sandboxes").session(admin), 200);
		assertEquals("SandboxCollection", list.get("@type").asText());
		boolean found = false;
		for (JsonNode member : list.get("members")) {
			// found stays true once any member has the code Examples; the loop does not stop
			// early.
			found |= "Examples".equals(member.get("code").asText());
		}
		assertTrue(list.toString(), found);

		JsonNode sandbox = call(mvc, get("/sandboxes/Examples").session(admin), 200);
		assertEquals("shared", sandbox.get("type").asText());
		// The zip download link must point at this sandbox's zip path.
		assertTrue(sandbox.get("@links").get("zip").asText().endsWith("/sandboxes/Examples/zip"));
	}

	@Test
	public void suspendsAndResumesAndRefusesToResumeAnActiveSandbox() throws Exception {
		// Resuming in finally restores Examples even when the suspend call or its assertion fails.
		try {
			JsonNode suspended = call(mvc, post("/sandboxes/Examples/suspend").session(admin), 200);
			assertTrue(suspended.get("suspended").asBoolean());
		} finally {
			JsonNode resumed = call(mvc, post("/sandboxes/Examples/resume").session(admin), 200);
			assertEquals(false, resumed.get("suspended").asBoolean());
		}
		// Examples is active again now, so a second resume is refused with 409 and an exact
		// message.
		JsonNode error = call(mvc, post("/sandboxes/Examples/resume").session(admin), 409);
		assertEquals("Sandbox 'Examples' is not suspended, cannot resume", error.get("message").asText());
	}

	/** (Deleting it is left out: DELETE /sandboxes/{code} waits for a cluster callback.) */
	@Test
	public void createsASharedSandbox() throws Exception {
		MockHttpServletResponse created = mvc.perform(post("/sandboxes").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"restIt\",\"name\":\"restIt\",\"type\":\"shared\",\"rootPath\":\"${sandboxes.home}/restIt\"}"))
				.andReturn().getResponse();
		assertEquals(created.getContentAsString(), 201, created.getStatus());
		// The Location header must point at the new sandbox.
		assertTrue(created.getHeader("Location").endsWith("/sandboxes/restIt"));
		// Reading the sandbox back by its code confirms it was stored.
		assertEquals("restIt", call(mvc, get("/sandboxes/restIt").session(admin), 200).get("code").asText());
	}

	@Test
	public void downloadsTheContentAsZip() throws Exception {
		MockHttpServletResponse response = mvc.perform(get("/sandboxes/Examples/zip").session(admin)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		byte[] zip = response.getContentAsByteArray();
		// A zip begins with 'P' and 'K'.
		assertTrue(zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');
		// The header must mark the body as a download.
		assertTrue(response.getHeader("Content-Disposition"), response.getHeader("Content-Disposition").contains("attachment"));
	}

	@Test
	public void exportsTheSandboxConfigurationAsXml() throws Exception {
		MockHttpServletResponse response = mvc.perform(get("/sandboxes/Examples/configuration").session(admin)).andReturn().getResponse();
		assertEquals(200, response.getStatus());
		assertTrue(response.getContentAsString().startsWith("<?xml"));
		// Also a download, with a file name given.
		assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename="));
	}

	@Test
	public void unknownSandboxIsNotFound() throws Exception {
		JsonNode error = call(mvc, get("/sandboxes/NoSuchSandbox").session(admin), 404);
		assertTrue(error.get("message").asText(), error.get("message").asText().startsWith("Sandbox was not found"));
	}

	@Test
	public void requestWithoutOrWithABadSessionTokenIsUnauthorized() throws Exception {
		// With no session at all the answer names the missing token; a session holding an unknown
		// token gets a different message.
		assertEquals("No session token", call(mvc, get("/sandboxes"), 401).get("message").asText());
		assertEquals("Invalid session token",
				call(mvc, get("/sandboxes").session(RestApi.session("no-such-token")), 401).get("message").asText());
	}
}
