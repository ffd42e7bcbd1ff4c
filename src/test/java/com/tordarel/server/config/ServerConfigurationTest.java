/*
 * Loads a ServerConfiguration from a temporary web application folder through
 * ServerConfigurations.load. Each test therefore writes its own WEB-INF files and init parameters
 * and leaves the process-wide instance alone. Tests that set system properties clear them in a
 * finally block right after loading, since those properties are shared by the whole JVM.
 */
package com.tordarel.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.server.facade.api.exceptions.ConfigurationException;

/**
 * The server configuration read at start-up (as PostInitThread reads it): which source wins,
 * how placeholders are treated, the configuration scripts, and what is shown masked.
 */
public class ServerConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File webapp;
	private final Map<String, String> initParameters = new HashMap<>();

	@Before
	public void setUp() throws IOException {
		webapp = tmp.newFolder("webapp");
		// WEB-INF is made up front because write does not create parent folders.
		new File(webapp, "WEB-INF").mkdirs();
	}

	private void write(String path, String text) throws IOException {
		File file = new File(webapp, path);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private ServerConfiguration load() {
		return ServerConfigurations.load(webapp.getAbsolutePath(), initParameters);
	}

	@Test
	public void laterSourcesWin() throws IOException {
		// The expected values give the order bundled file, then clover.-prefixed system property,
		// then external file, then init parameter, each later one winning. For example, b is set
		// both by the file and by clover.cfgtest.b and keeps the file's value.
		write("WEB-INF/config.properties", "cfgtest.a=bundled\ncfgtest.b=bundled\ncfgtest.c=bundled\ncfgtest.d=bundled\n");
		File external = tmp.newFile("server.properties");
		Files.write(external.toPath(), "cfgtest.a=external\ncfgtest.b=external\n".getBytes(StandardCharsets.UTF_8));
		initParameters.put(ServerConfiguration.CONFIG_FILE_PROPERTY, external.getAbsolutePath());
		initParameters.put("cfgtest.a", "init");
		System.setProperty("clover.cfgtest.b", "system");
		System.setProperty("clover.cfgtest.c", "system");
		ServerConfiguration configuration;
		try {
			configuration = load();
		} finally {
			System.clearProperty("clover.cfgtest.b");
			System.clearProperty("clover.cfgtest.c");
		}

		assertEquals("init", configuration.getProperty("cfgtest.a"));
		assertEquals("external", configuration.getProperty("cfgtest.b"));
		assertEquals("system", configuration.getProperty("cfgtest.c"));
		assertEquals("bundled", configuration.getProperty("cfgtest.d"));
		// The bundled value stays visible as a default when overridden, and a key set only in the
		// bundled file is not a user property.
		assertEquals("bundled", configuration.getDefaultProperties().get("cfgtest.a"));
		assertFalse(configuration.getUserProperties().containsKey("cfgtest.d"));
	}

	@Test
	public void placeholdersOfServerPathsResolveOthersWaitForTheJob() throws IOException {
		write("WEB-INF/config.properties", "sandboxes.home=${cfgtest.dir}/sandboxes\n"
				+ "cfgtest.job=${cfgtest.dir}/job\n"
				+ "cfgtest.sys=${sys:cfgtest.dir}\n"
				+ "cfgtest.escaped=x${{cfgtest.dir}}y\n");
		// sandboxes.home is resolved at load, the plain reference in cfgtest.job is kept as
		// written, and the sys: form is resolved now.
		System.setProperty("cfgtest.dir", "/data");
		ServerConfiguration configuration;
		try {
			configuration = load();
		} finally {
			System.clearProperty("cfgtest.dir");
		}

		assertEquals("/data/sandboxes", configuration.getProperty("sandboxes.home"));
		assertEquals("${cfgtest.dir}/job", configuration.getProperty("cfgtest.job"));
		assertEquals("/data", configuration.getProperty("cfgtest.sys"));
		// Doubled braces escape a placeholder: the resolved view shows x${cfgtest.dir}y, the
		// unresolved view keeps the text as written.
		assertEquals("x${cfgtest.dir}y", configuration.getProperty("cfgtest.escaped"));
		assertEquals("x${{cfgtest.dir}}y", configuration.getUnresolvedProperties().get("cfgtest.escaped"));
	}

	@Test
	public void validationScriptLeavingANullValueStopsLoading() throws IOException {
		write("WEB-INF/config.properties", "cfgtest.a=1\n");
		// The script gets the properties as p, sets a value to null and returns the map, which
		// load must refuse, naming the key.
		write("WEB-INF/config_validation.groovy", "p.put('cfgtest.a', null); p");

		try {
			load();
			fail("a null configuration value must stop the start");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cfgtest.a"));
		}
	}

	@Test
	public void privateAndPasswordValuesAreMaskedInThePublicView() throws IOException {
		// A trailing * in private.properties matches by prefix, so cfgtest.key* covers
		// cfgtest.keyStore.
		write("WEB-INF/config.properties", "private.properties=cfgtest.secret,cfgtest.key*\n"
				+ "cfgtest.secret=s1\ncfgtest.keyStore=s2\n"
				+ "cfgtest.cmd=java -Dpassword=s3 -Duser=u\n");

		ServerConfiguration configuration = load();
		Map<String, String> shown = configuration.getPropertiesPublic();

		assertEquals(ServerConfiguration.MASK, shown.get("cfgtest.secret"));
		assertEquals(ServerConfiguration.MASK, shown.get("cfgtest.keyStore"));
		// In a value that is not private, only the text after password= up to the next space is
		// masked, and getProperty still returns real values.
		assertEquals("java -Dpassword=***** -Duser=u", shown.get("cfgtest.cmd"));
		assertEquals("s1", configuration.getProperty("cfgtest.secret"));
	}
}
