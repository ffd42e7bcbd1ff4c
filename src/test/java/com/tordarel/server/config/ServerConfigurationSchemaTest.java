/*
 * Exports the running server's full configuration with every option selected, serialises it, and
 * reads the stream back with ServerConfigurationReader.readConfiguration, the reader the imports
 * use. The result must still list the Examples sandbox and the admin user. The reader must also
 * have added no message to the list it was given.
 */
package com.tordarel.server.config;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Message;

/**
 * An exported server configuration is read back the way the SOAP import reads it
 * (the reader every import uses), validated against /schemas/clover-server-config.xsd,
 * which the build writes with SchemaGenerator.
 */
public class ServerConfigurationSchemaTest {

	@Test
	public void exportedConfigurationValidatesAgainstTheSchema() throws Exception {
		ConfigurationExportOptions options = new ConfigurationExportOptions();
		options.selectAll();
		CloverServerConfiguration exported = TestServer.facade().getServerConfiguration(TestServer.login(), options).getBean();
		List<Message> messages = new ArrayList<>();
		try (InputStream xml = ServerConfigurationUtils.getServerConfigurationAsStream(exported)) {
			CloverServerConfiguration read = ServerConfigurationReader.readConfiguration(xml, messages, ServletHarness.webContext());
			List<String> sandboxes = read.getSandboxesList().stream().map(Sandbox::getCode).collect(Collectors.toList());
			assertTrue(sandboxes.toString(), sandboxes.contains("Examples"));
			assertTrue(read.getUsersList().stream().anyMatch(u -> TestServer.ADMIN.equals(u.getUsername())));
		}
		// The list is checked after the stream closes. Any message the reader added fails the test
		// and is shown as the failure text.
		assertTrue(messages.toString(), messages.isEmpty());
	}
}
