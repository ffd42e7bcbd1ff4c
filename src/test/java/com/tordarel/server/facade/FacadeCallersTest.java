package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.listing.LogFilter;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.wrangler.WranglerService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import org.jetel.wrangler.job.model.WJob;

/**
 * Facade calls answering in the form their callers read them.
 */
public class FacadeCallersTest {

	private final ServerFacade facade = TestServer.facade();
	/**
	 * The OAuth2 URL call exists only on ServerFacadeInternal, so the test server's facade must
	 * also implement it, or this cast throws ClassCastException.
	 */
	private final ServerFacadeInternal internal = (ServerFacadeInternal) facade;

	/** JobResource passes (sandbox, job path, connection): an unknown connection gets the connection service's own refusal. */
	@Test
	public void oauth2UrlLooksTheConnectionUpInTheJob() {
		Response<String> response = internal.getGraphOAuth2ConnectionAuthUrl(TestServer.login(), "Examples",
				"graph/SubgraphsSimplifyingGraph.grf", "NoSuchConnection");
		assertFalse(response.isOk());
		Message error = response.getErrorMessages().get(0);
		// The exact key is left open here; the test only requires that some key is set and that
		// the first parameter names the connection that was asked for.
		assertTrue(String.valueOf(error.getMessageKey()), error.getMessageKey() != null && error.getParams() != null
				&& "NoSuchConnection".equals(error.getParams()[0]));
	}

	/**
	 * The preview takes (stage, step, limit) as the facade hands them on, so the limit is no
	 * stage number. Started behind the facade's licence gate (no licence allows a workspace, and the
	 * facade takes workspaces only), on a job of the Examples sandbox.
	 */
	@Test
	public void jobPreviewTakesStepLimitAndStage() {
		User admin = TestServer.bean("persistenceService", PersistenceService.class).findUserByUsername(TestServer.ADMIN);
		Sandbox examples = TestServer.bean("sandboxManager", SandboxManager2.class).getCachedSandboxByCode("Examples");
		WranglerService wrangler = TestServer.bean("wranglerManager", WranglerService.class);
		WJob job = wrangler.createJob(admin, examples, new WJob("facade-preview"));
		try {
			// The arguments are stage 1, step 0 and limit 10. A new job has no stages, so stage 1
			// is refused. If the limit were read as the stage, the message would name stage 10
			// instead.
			wrangler.previewStep(admin, examples, job.getId(), 1, 0, 10);
			fail("a job without stages was previewed");
		} catch (IllegalArgumentException e) {
			assertEquals("Job does not contain stage number 1", e.getMessage());
		} finally {
			// The job is deleted in finally so it never stays in the shared Examples sandbox,
			// whether or not the assertion passed.
			wrangler.deleteJob(admin, examples, job.getId());
		}
	}

	/** The update goes through HealthConfigurationManager, which reloads the cached schedules. */
	@Test
	public void healthConfigurationUpdateResetsTheCaches() {
		HealthConfiguration configuration = TestServer.bean("persistenceService", PersistenceService.class)
				.createHealthConfiguration(new HealthConfiguration());
		Cache cache = TestServer.bean("cache", Cache.class);
		// This keeps the map instance held before the update. assertNotSame compares identity, so
		// the cache must hand out a new map after the reload; refilling the old map would fail.
		Map<Long, Schedule> schedules = cache.getAllSchedules();
		Response<HealthConfiguration> response = facade.updateHealthConfiguration(TestServer.login(), configuration);
		assertTrue(String.valueOf(response.getMessages()), response.isOk());
		assertNotSame(schedules, cache.getAllSchedules());
	}

	/** The refusal carries a message key (CloverServerWSImpl looks its text up), the reason as parameter. */
	@Test
	public void refusedLoginCarriesAMessageKey() {
		Response<String> response = facade.login(TestServer.ADMIN, "wrong password", "*");
		assertFalse(response.isOk());
		Message error = response.getErrorMessages().get(0);
		assertEquals("MSG_LOGIN_REFUSED", error.getMessageKey());
		assertEquals("Invalid user name or password", error.getParams()[0]);
	}

	/** Restarting this node's worker reaches the local worker manager, not the disabled cluster. */
	@Test
	public void restartOfThisNodesWorkerIsLocal() {
		String token = TestServer.login();
		// Worker id 0 on this node's own id, so no cluster routing is involved.
		Response<?> response = facade.restartWorker(token, facade.getNodeId(), 0);
		// the tests run without a worker: the local manager's own answer
		assertEquals("There is no worker with id 0.", response.getErrorMessages().get(0).getMessageText());
	}

	/** ServerLogsBean reads the size of the log tail as the bean. */
	@Test
	public void logTailSizeHasABean() {
		LogFilter filter = new LogFilter();
		filter.setNodeId(facade.getNodeId());
		filter.setLogType(LogType.COMMON);
		// Only the presence of a bean is checked, not its size.
		assertNotNull(facade.getLogTailSize(TestServer.login(), filter).getBean());
	}
}
