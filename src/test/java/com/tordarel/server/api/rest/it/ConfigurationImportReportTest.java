/*
 * Exports the configuration of a new shared sandbox, cfgReport, through the REST v1 sandbox
 * controller, renames it in the XML and adds a read permission for all_users, then imports the
 * changed XML through the server controller twice. The dry run comes first, because the real
 * import changes the name that the dry run expects to stay unchanged. After each import the test
 * checks the report line and reads the sandbox's name back.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import com.tordarel.server.api.rest.v1.SandboxesApiController;
import com.tordarel.server.api.rest.v1.ServerApiController;
import com.tordarel.server.api.rest.v1.sandboxes.SandboxService;
import com.tordarel.server.api.rest.v1.server.ConfigurationResource;

/**
 * A sandbox configuration export, changed and imported through the server
 * configuration import (whose permissions name their group by code), is reported as one updated item by the dry run (which leaves the sandbox
 * as it was) and by the real import (which changes it).
 */
public class ConfigurationImportReportTest {

	@Test
	public void changedSandboxIsReportedAsUpdated() throws Exception {
		SandboxesApiController sandboxesController = new SandboxesApiController();
		sandboxesController.setSandboxService(RestApi.bean("sandboxService", SandboxService.class));
		MockMvc sandboxes = RestApi.mvc(sandboxesController);
		ServerApiController serverController = new ServerApiController();
		serverController.setConfigurationService(RestApi.bean("configurationService", ConfigurationResource.class));
		MockMvc server = RestApi.mvc(serverController);
		MockHttpSession admin = RestApi.admin();

		// The sandbox must be created (201) before its configuration can be exported; the
		// ${sandboxes.home} placeholder is left for the server to resolve.
		call(sandboxes, post("/sandboxes").session(admin).contentType(MediaType.APPLICATION_JSON)
				.content("{\"code\":\"cfgReport\",\"name\":\"cfgReport\",\"type\":\"shared\",\"rootPath\":\"${sandboxes.home}/cfgReport\"}"), 201);
		// The two replacements depend on the exact export text: a cs:name element holding
		// cfgReport and an empty cs:sandboxPermissions element. If either is absent, the XML stays
		// as exported.
		String xml = sandboxes.perform(get("/sandboxes/cfgReport/configuration").session(admin)).andReturn().getResponse().getContentAsString();
		// renamed, and a permission (read from XML by its group's code) added
		byte[] changed = xml.replace(">cfgReport</cs:name>", ">cfgReport renamed</cs:name>").replace("<cs:sandboxPermissions/>",
				"<cs:sandboxPermissions><cs:permission><cs:userGroupCode>all_users</cs:userGroupCode><cs:operation>read</cs:operation></cs:permission></cs:sandboxPermissions>")
				.getBytes(StandardCharsets.UTF_8);

		// Dry run first, then the real import, on the same changed bytes.
		for (boolean dryRun : new boolean[] { true, false }) {
			// include=sandboxes limits the import to sandboxes, and testConfiguration carries the
			// dry-run flag.
			String result = call(server, multipart("/server/configuration")
					.file(new MockMultipartFile("file", "configuration.xml", "application/xml", changed))
					.param("include", "sandboxes").param("testConfiguration", String.valueOf(dryRun)).session(admin), 200).toString();
			// The dry run reports "0 items would be added, 1 updated"; the real import reports "0
			// items added, 1 updated".
			assertTrue(result, result.contains("0 items " + (dryRun ? "would be " : "") + "added, 1 updated"));
			// After the dry run the old name remains; after the real import the new name is
			// stored.
			assertEquals(dryRun ? "cfgReport" : "cfgReport renamed",
					call(sandboxes, get("/sandboxes/cfgReport").session(admin), 200).get("name").asText());
		}
	}
}
