/*
 * Exercises the server facade and three REST controllers against the started test server. A
 * library is built in memory, uploaded and installed through the facade, then disabled and enabled
 * over REST while awaitInCatalog polls the Data Catalog until the library leaves or returns. A
 * disabled Groovy listener is created through the facade, and enabling it over REST must fail with
 * a 500 whose message joins its refusal texts. Deleting an unknown dashboard must answer 404. The
 * facade bean is fetched once in setUp.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.rest.v1.DashboardsApiController;
import com.tordarel.server.api.rest.v1.LibrariesApiController;
import com.tordarel.server.api.rest.v1.ListenersApiController;
import com.tordarel.server.api.rest.v1.dashboards.DashboardResource;
import com.tordarel.server.api.rest.v1.dashboards.MonitorResource;
import com.tordarel.server.api.rest.v1.library.LibraryResource;
import com.tordarel.server.api.rest.v1.listeners.ListenerService;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.library.LibraryUpload;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.web.gui.tree.LibraryItem;

/** The facade's answers to library enable/disable, refusals with message keys and unknown dashboards. */
public class FacadeRefusalsApiTest {

	private static ServerFacadeInternal facade;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		facade = TestServer.bean("serverFacade", ServerFacadeInternal.class);
		admin = RestApi.admin();
	}

	/** A disabled library answers disabled and leaves the Data Catalog; enabled again it returns. */
	@Test
	public void libraryDisableAndEnableAnswerTheNewState() throws Exception {
		String token = TestServer.login();
		ByteArrayOutputStream clib = new ByteArrayOutputStream();
		// The try-with-resources closes the zip, which writes its central directory, before
		// toByteArray reads the bytes; reading inside the block would give an incomplete archive.
		try (ZipOutputStream zip = new ZipOutputStream(clib)) {
			zip.putNextEntry(new ZipEntry("library.json"));
			zip.write("{\"descriptor\":{\"name\":\"FacadeRestLib\",\"version\":\"1.0\",\"author\":\"test\",\"description\":\"d\"}}"
					.getBytes(StandardCharsets.UTF_8));
		}
		// The upload result wraps the LibraryUpload that installLibrary needs later.
		LibraryUpload upload = facade.uploadLibrary(token, new ByteArrayInputStream(clib.toByteArray())).getBean();
		LibraryItem install = new LibraryItem(upload.getLibraryInfo());
		// Marked enabled at install, so the library should appear in the catalog before any REST
		// call.
		install.setEnabled(true);
		assertTrue(facade.installLibrary(token, upload, install, false).isOk());
		LibrariesApiController controller = new LibrariesApiController();
		controller.setLibraryService(RestApi.bean("libraryService", LibraryResource.class));
		// Installation can reach the catalog later than installLibrary returns, so presence is
		// polled.
		assertTrue(awaitInCatalog(token, true));

		// The path id joins the descriptor's name and version with an underscore; the answer must
		// already report the new state.
		assertEquals(false, call(RestApi.mvc(controller), post("/libraries/FacadeRestLib_1.0/disable").session(admin), 200).get("enabled").asBoolean());
		assertTrue(awaitInCatalog(token, false));
		assertEquals(true, call(RestApi.mvc(controller), post("/libraries/FacadeRestLib_1.0/enable").session(admin), 200).get("enabled").asBoolean());
		assertTrue(awaitInCatalog(token, true));
	}

	/**
	 * Polls up to 100 times with 100 ms pauses, about ten seconds at most, and returns true as
	 * soon as presence matches; false after that makes the caller's assertion fail. The catalog is
	 * keyed by the library name alone, without the version.
	 */
	private static boolean awaitInCatalog(String token, boolean present) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (facade.getDataCatalogContent(token).getLibraries().containsKey("FacadeRestLib") == present) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** A refused listener start answers the texts of its message keys. */
	@Test
	public void refusalAnswersTheTextsOfItsKeys() throws Exception {
		GroovyEventListener groovy = new GroovyEventListener();
		groovy.setName("refusal texts groovy");
		groovy.setGroovyCode("return false");
		groovy.setCheckInterval(60);
		TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
		task.setSourceCode("return 1");
		groovy.setTask(task);
		// Created disabled, so its Groovy code never runs and only the REST enable below tries to
		// start it.
		groovy.setEnabled(false);
		AbstractEventListener created = facade.createEventListener(TestServer.login(), groovy).getBean();

		ListenersApiController controller = new ListenersApiController();
		controller.setListenerService(RestApi.bean("listenerService", ListenerService.class));
		// Two refusal texts joined by "; ", answered as a 500.
		assertEquals("Groovy listener no license.; Listener error.",
				call(RestApi.mvc(controller), post("/listeners/" + created.getId() + "/enable").session(admin), 500).get("message").asText());
	}

	/** Deleting an unknown dashboard answers the resource's own not-found. */
	@Test
	public void deletingAnUnknownDashboardIsNotFound() throws Exception {
		DashboardsApiController controller = new DashboardsApiController();
		controller.setDashboardService(RestApi.bean("dashboardService", DashboardResource.class));
		controller.setMonitorService(RestApi.bean("monitorService", MonitorResource.class));
		// Only the status is checked; the body is not read.
		call(RestApi.mvc(controller), delete("/dashboards/987654").session(admin), 404);
	}
}
