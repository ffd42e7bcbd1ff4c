/*
 * Runs configuration export and import through the facade on the shared test server, using tokens
 * from TestServer.login. The first test feeds the exported configuration straight back to
 * applyServerConfiguration with dryRun and importAll set, and looks for the completion message
 * key. The second test creates a user without extra permissions and expects the export to throw
 * rather than return an error response.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Configuration export and import through the facade (ServerConfigurationImportExport):
 * the export holds the admin and the bundled sandbox, and importing it back as a dry run changes
 * nothing and reports so; an unprivileged user may not export.
 */
public class ConfigurationImportExportFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	/**
	 * Fresh options on every call; the sections not set here keep the defaults of
	 * ConfigurationExportOptions.
	 */
	private static ConfigurationExportOptions usersGroupsSandboxes() {
		ConfigurationExportOptions options = new ConfigurationExportOptions();
		options.setExportUsers(true);
		options.setExportUserGroups(true);
		options.setExportSandboxes(true);
		return options;
	}

	@Test
	public void exportedConfigurationImportsAsDryRun() {
		String token = TestServer.login();
		Response<CloverServerConfiguration> exported = facade.getServerConfiguration(token, usersGroupsSandboxes());
		// The response's toString becomes the failure text.
		assertTrue(exported.toString(), exported.isOk());
		List<String> users = exported.getBean().getUsersList().stream().map(User::getUsername).collect(Collectors.toList());
		List<String> sandboxes = exported.getBean().getSandboxesList().stream().map(Sandbox::getCode).collect(Collectors.toList());
		assertTrue(users.toString(), users.contains(TestServer.ADMIN));
		assertTrue(sandboxes.toString(), sandboxes.contains("Examples"));

		ConfigurationImportOptions dryRun = new ConfigurationImportOptions();
		dryRun.setDryRun(true);
		dryRun.setImportAll(true);
		// The same objects that were just exported are applied back, and the dry run leaves the
		// live configuration unchanged.
		Response<ConfigurationImportRecord> applied = facade.applyServerConfiguration(token, exported.getBean(), dryRun);
		assertTrue(applied.toString(), applied.isOk());
		List<String> keys = applied.getMessages().stream().map(Message::getMessageKey).collect(Collectors.toList());
		// A successful dry run shows up as a message key, not in the bean.
		assertTrue(keys.toString(), keys.contains("MSG_SERVER_CONFIG_DRYRUN_COMPLETE"));
	}

	@Test
	public void unprivilegedUserMayNotExport() {
		String token = TestServer.login();
		User plain = new User();
		plain.setUsername("facade-no-export");
		// Created with the admin token; the login below uses the same name and password, so the
		// later refusal comes from permissions, not from authentication.
		assertTrue(facade.createUser(token, plain, "pass", "test").isOk());
		String plainToken = facade.login("facade-no-export", "pass", "test").getBean();
		try {
			// The refusal comes as a thrown CloverSecurityException, not as an error response.
			facade.getServerConfiguration(plainToken, usersGroupsSandboxes());
			fail("a user without the export permission must be refused");
		} catch (CloverSecurityException expected) {
		}
	}
}
