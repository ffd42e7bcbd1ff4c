/*
 * Exercises HTTPS connectors for data services against the shared test server. A PKCS12 key store
 * is generated once per class with the JDK's keytool. It serves both as each connector's key store
 * and as the client's trust store, so the TLS handshake in status accepts the self-signed
 * localhost certificate. Each test logs in and sets a master password before creating connectors,
 * because stored key store passwords are encrypted with it. After each test every connector is
 * deleted and the master password cleared, so tests do not see each other's connectors.
 */
package com.tordarel.server.dataservice.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.web.gui.MessagesBean;
import com.tordarel.server.web.gui.SslConfigController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * HTTPS connectors of data services, with a key store made by keytool and a master
 * password set. Run by the surefire execution https-connectors as in a container: the Tomcat
 * server factory then finds only what /WEB-INF/tomcat holds.
 */
public class HttpsConnectorsTest {

	/**
	 * One password for both the generated key store and its key entry; status reloads the same
	 * file with it to build the trust store.
	 */
	private static final String STORE_PASSWORD = "connector-store-pw";
	/**
	 * Set once in makeKeyStore and shared by every test, both as the connector key store path and
	 * as the client trust store.
	 */
	private static File keyStore;

	private final ServerFacade facade = TestServer.facade();
	/**
	 * Used to check whether a connector's server is actually running, apart from what the facade
	 * stored.
	 */
	private final HttpServerManager manager = TestServer.bean(HttpServerManager.BEAN_NAME, HttpServerManager.class);
	/**
	 * Session token from setMasterPassword, reused by the helpers and by deleteConnectors.
	 */
	private String token;

	@BeforeClass
	public static void makeKeyStore() throws Exception {
		keyStore = new File(Files.createTempDirectory("https-connector").toFile(), "connector.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "connector", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD).inheritIO().start();
		assertEquals(0, keytool.waitFor());
	}

	/**
	 * The master password must exist before encryptText in startedConnector, and before the GUI
	 * stores a typed password.
	 */
	@Before
	public void setMasterPassword() {
		token = TestServer.login();
		assertTrue(facade.updateSecureParamPasswd(token, "connector-master-123").isOk());
	}

	/**
	 * Request attributes are reset first because the GUI test binds a mock request to the thread,
	 * which would otherwise stay bound for later tests.
	 */
	@After
	public void deleteConnectors() {
		RequestContextHolder.resetRequestAttributes();
		for (SslConfiguration connector : facade.getSslConfigurations(token)) {
			facade.deleteSslConfiguration(token, connector, false, null);
		}
		facade.clearSecureParamPasswd(token);
	}

	/**
	 * Port 0 lets the OS choose a free port; the socket is closed before returning so that the
	 * connector can bind the port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** @return an enabled connector stored with its key store password encrypted */
	private SslConfiguration startedConnector(String name) throws Exception {
		SslConfiguration connector = new SslConfiguration();
		connector.setName(name);
		connector.setPort(freePort());
		connector.setKeyStorePath(keyStore.getPath());
		// The facade expects the key store password already encrypted, so the plain password is
		// encrypted first with the master password.
		connector.setKeyStorePassword(facade.encryptText(token, STORE_PASSWORD).getBean());
		connector.setEnabled(true);
		Response<SslConfiguration> response = facade.createSslConfiguration(token, connector);
		// The response messages become the failure text, so a refused creation shows its reason.
		assertTrue(response.getMessages().toString(), response.isOk());
		return response.getBean();
	}

	/** @return the status of a GET over TLS to the connector, as the administrator */
	private static int status(int port, String path) throws Exception {
		// The connector's own key store becomes the client trust store, so its self-signed
		// certificate is trusted only for this connection.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate; only the trust
		// managers matter here.
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
		// The socket factory is set on this connection alone, which leaves the JVM default
		// unchanged.
		connection.setSSLSocketFactory(tls.getSocketFactory());
		// Basic authentication with the admin name used as both user name and password.
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN).getBytes(StandardCharsets.UTF_8)));
		try {
			// getResponseCode returns error statuses such as 404 without throwing, so callers can
			// compare codes directly.
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void connectorCreatedInTheGuiWithATypedPasswordStarts() throws Exception {
		// The request carries the token as the sToken attribute and is bound to the thread, so
		// request lookups made by the controller find it.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clover/gui/data-services-https-connectors");
		request.setAttribute("sToken", token);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// Created by the server's bean factory with autowiring by name, so the controller's
		// dependencies are injected from the running server.
		SslConfigController gui = (SslConfigController) TestServer.start().getAutowireCapableBeanFactory()
				.createBean(SslConfigController.class, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		// the shown messages are kept per JSF request, and there is no JSF request here: they are collected
		List<Message> shown = new ArrayList<>();
		gui.setMessagesBean(new MessagesBean() {
			@Override
			public void addMessages(List<Message> messages) {
				shown.addAll(messages);
			}
		});

		// New form first, because it creates the edited configuration that the setters below fill.
		// The password is typed in plain text, unlike in startedConnector, so the controller must
		// encrypt it before creating the connector.
		gui.actionDisplayNewForm();
		gui.getEditedConfiguration().setName("gui");
		gui.getEditedConfiguration().setPort(freePort());
		gui.getEditedConfiguration().setKeyStorePath(keyStore.getPath());
		gui.getEditedConfiguration().setKeyStorePassword(STORE_PASSWORD);
		gui.actionCreate();

		// The collected messages become the failure text when no detail configuration was
		// produced.
		assertNotNull(shown.toString(), gui.getDetailConfiguration());
		assertTrue(manager.isServerRunning(gui.getDetailConfiguration().getId()));
	}

	@Test
	public void dataServicePathsOfAConnectorAnswerAsTheMainServers() throws Exception {
		int port = startedConnector("paths").getPort();
		// The documentation root answers 200 on the connector, while each path below names an
		// unpublished service and must answer 404.
		assertEquals(200, status(port, "/data-service-doc/"));
		for (String path : new String[] { "/data-service/unpublished", "/data-service-doc/unpublished", "/data-service-swagger/unpublished" }) {
			assertEquals(path, 404, status(port, path));
		}
	}

	@Test
	public void runningConnectorIsDisabled() throws Exception {
		SslConfiguration connector = startedConnector("disabled");
		// The returned connector carries its id, so this update targets the stored connector, and
		// disabling it must stop its server.
		connector.setEnabled(false);
		Response<SslConfiguration> response = facade.updateSslConfiguration(token, connector);
		assertTrue(response.getMessages().toString(), response.isOk());
		assertFalse(manager.isServerRunning(connector.getId()));
	}
}
