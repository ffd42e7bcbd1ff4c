package com.tordarel.server.bootstrap;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The web application of src/main/webapp (its web.xml) in Jetty, as mvn jetty:run hosts it: the
 * container's start ends while PostInitThread still initialises, so /initProgress answers its step
 * and log lines, and a request to an MVC servlet (/login) waits for the end of the initialisation.
 * Runs in a test JVM of its own (surefire execution "webapp"), as it starts a server of its own.
 */
public class WebAppStartTest {

	@Test
	public void servletsAnswerWhileTheServerInitialises() throws Exception {
		String home = Files.createTempDirectory("webapp-test-home").toString();
		// Both homes point at a fresh directory, so the Derby database and the server files start
		// empty in every run.
		System.setProperty("clover.clover.home", home);
		System.setProperty("derby.system.home", home);
		// Port 0 lets the system pick a free port; the bound one is read back from the connector
		// below.
		Server server = new Server(0);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/clover");
		// Classes of the test class path win over those the web application would load itself.
		webApp.setParentLoaderPriority(true);
		// JSF takes its EL from the container's JSP, which jetty:run starts the same way
		webApp.addServletContainerInitializer(new JettyJasperInitializer());
		server.setHandler(webApp);
		server.start();
		try {
			String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/clover";
			// Asked right after the container start, while the initialisation still runs, so the
			// answer carries the step and the log lines.
			String progress = get(base + "/initProgress");
			assertTrue(progress, progress.contains("\"step\"") && progress.contains("\"logs\""));

			// This request waits for the end of the initialisation, so the progress asked next
			// must report it as initialised; the order of these two calls matters.
			assertTrue(get(base + "/login").contains("<title>Log in</title>"));
			assertTrue(get(base + "/initProgress").contains("\"initialized\""));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server and its Derby
			// database running in this JVM.
			server.stop();
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
