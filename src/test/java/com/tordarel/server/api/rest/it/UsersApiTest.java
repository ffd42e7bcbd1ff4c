/*
 * Checks the REST v1 user list on a MockMvc over a UsersApiController given the server's
 * userService bean: the installed administrator appears enabled, and an unknown session token is
 * refused with 403.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.UsersApiController;
import com.tordarel.server.api.rest.v1.users.UserOperation;

/** REST v1 users. */
public class UsersApiTest {

	private static MockMvc mvc;

	@BeforeClass
	public static void setUp() {
		UsersApiController controller = new UsersApiController();
		controller.setUserService(RestApi.bean("userService", UserOperation.class));
		mvc = RestApi.mvc(controller);
	}

	@Test
	public void listsTheInstalledAdministrator() throws Exception {
		// Disabled users are asked for too, yet the administrator still has to be both present and
		// enabled.
		JsonNode users = call(mvc, get("/users").param("includeDisabled", "true").session(RestApi.admin()), 200);
		boolean found = false;
		for (JsonNode user : users.get("members")) {
			// The OR keeps the flag true once a match is found, so every member is visited and any
			// order works.
			found |= "clover".equals(user.get("username").asText()) && user.get("enabled").asBoolean();
		}
		assertTrue(users.toString(), found);
	}

	@Test
	public void badSessionTokenIsRefused() throws Exception {
		// The refusal text sits under details.messages rather than in a top-level message field.
		JsonNode error = call(mvc, get("/users").session(RestApi.session("no-such-token")), 403);
		assertTrue(error.toString(), error.get("details").get("messages").toString().contains("Invalid session token"));
	}
}
