/*
 * Mounts the listeners, data services and libraries controllers, one per test, on standalone
 * MockMvc and checks that each list endpoint answers an empty collection of its own @type. The
 * data services test also reads an unknown id and expects the exact not-found message. All tests
 * need a server with no listener, data service or library.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.DataServicesApiController;
import com.tordarel.server.api.rest.v1.LibrariesApiController;
import com.tordarel.server.api.rest.v1.ListenersApiController;
import com.tordarel.server.api.rest.v1.dataservice.DataServiceResource;
import com.tordarel.server.api.rest.v1.library.LibraryResource;
import com.tordarel.server.api.rest.v1.listeners.ListenerService;

/**
 * REST v1 event listeners, data services and libraries of a fresh server: none is
 * installed, so the lists are empty; an unknown data service is not found. (Unknown listener and
 * library ids answer 500.)
 */
public class MonitorablesApiTest {

	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		admin = RestApi.admin();
	}

	private static void assertEmptyCollection(MockMvc mvc, String path, String type) throws Exception {
		JsonNode list = call(mvc, get(path).session(admin), 200);
		// The type name differs per controller, so the caller passes the expected @type.
		assertEquals(type, list.get("@type").asText());
		assertEquals(0, list.get("@totalItems").asInt());
		assertEquals(0, list.get("members").size());
	}

	@Test
	public void listenersListIsEmpty() throws Exception {
		ListenersApiController controller = new ListenersApiController();
		controller.setListenerService(RestApi.bean("listenerService", ListenerService.class));
		assertEmptyCollection(RestApi.mvc(controller), "/listeners", "ListenerCollection");
	}

	@Test
	public void dataServicesListIsEmptyAndAnUnknownOneIsNotFound() throws Exception {
		DataServicesApiController controller = new DataServicesApiController();
		controller.setDataServiceService(RestApi.bean("dataServiceService", DataServiceResource.class));
		MockMvc mvc = RestApi.mvc(controller);
		assertEmptyCollection(mvc, "/data-services", "DataServiceCollection");
		// Matches the whole message exactly, not only its start.
		assertEquals("Data service was not found",
				call(mvc, get("/data-services/987654321").session(admin), 404).get("message").asText());
	}

	@Test
	public void librariesListIsEmpty() throws Exception {
		LibrariesApiController controller = new LibrariesApiController();
		controller.setLibraryService(RestApi.bean("libraryService", LibraryResource.class));
		assertEmptyCollection(RestApi.mvc(controller), "/libraries", "LibraryCollection");
	}
}
