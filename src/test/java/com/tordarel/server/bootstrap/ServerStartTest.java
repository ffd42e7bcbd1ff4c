package com.tordarel.server.bootstrap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dbschema.DbPatches;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;

/**
 * The server starts from META-INF/applicationContext.xml against an empty Derby database: the
 * schema patches apply once and the first-start installers create the groups and the admin.
 */
public class ServerStartTest {

	@Test
	public void contextStartsAndSchemaPatchesApply() throws Exception {
		// Starting the context runs the schema patches; DbPatches.getException holds what a patch
		// threw, so null means every applied patch succeeded.
		TestServer.start();
		assertNull(DbPatches.getException());
		DbPatches patches = TestServer.bean("dbPatches", DbPatches.class);
		assertTrue(patches.getResult().getSuccessfulCount() > 0);

		// a second run finds every patch applied and applies none
		patches.apply();
		assertNull(DbPatches.getException());
		// getResult is null when a run applies no patch at all, which is why a second run must
		// answer null here.
		assertNull(patches.getResult());
	}

	@Test
	public void installersCreateGroupsAndAdmin() {
		PersistenceService persistence = TestServer.bean("persistenceService", PersistenceService.class);
		List<String> groups = persistence.getUserGroups().stream().map(UserGroup::getCode).collect(Collectors.toList());
		// The codes found are the assertion message, so a failure shows which group the installers
		// left out.
		assertTrue(groups.toString(), groups.contains("admin") && groups.contains("all_users"));

		User admin = persistence.findUserByUsername(TestServer.ADMIN);
		assertNotNull(admin);
		// Besides the admin row existing, a login must succeed.
		assertNotNull(TestServer.login());
	}
}
