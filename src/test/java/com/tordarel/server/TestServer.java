package com.tordarel.server;

import java.io.File;
import java.nio.file.Files;

import org.springframework.context.ApplicationContext;

import com.tordarel.server.bootstrap.EmbeddedServletConfig;
import com.tordarel.server.bootstrap.EmbeddedServletContext;
import com.tordarel.server.bootstrap.ServletContextSpringFactory;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.init.InitializationLogger;

/**
 * Starts the server once per test JVM the way EmbeddedServerDemo does (no container), with its
 * home folder, system database and sandboxes in a fresh temporary folder.
 */
public final class TestServer {

	public static final String ADMIN = "clover";

	private static ApplicationContext context;
	private static EmbeddedServletContext servletContext;
	private static File home;

	private TestServer() {
	}

	/**
	 * Starts at most once per JVM; a failed start leaves context null, so the next call tries
	 * again in a new temporary home.
	 */
	public static synchronized ApplicationContext start() {
		if (context == null) {
			try {
				home = Files.createTempDirectory("server-test-home").toFile();
				// Both homes are set before any server or Derby code reads them, so the system
				// database lands in the temporary folder.
				System.setProperty("clover.clover.home", home.getAbsolutePath());
				System.setProperty("derby.system.home", home.getAbsolutePath());
				// jobs run in the server's JVM; the worker program has a test of its own (WorkerStartTest,
				// in a JVM of its own that asks for a worker)
				if (System.getProperty("clover.worker.initialWorkers") == null) {
					System.setProperty("clover.worker.initialWorkers", "0");
				}
				new PreContextInitInitializer().initJobEventTypes();
				InitializationLogger.init();
				servletContext = new EmbeddedServletContext(new File("src/main/webapp"), "/clover");
				EmbeddedServletConfig servletConfig = new EmbeddedServletConfig(servletContext);
				ServletContextSpringFactory contextFactory = new ServletContextSpringFactory(servletContext, servletConfig);
				PostInitThread postInitThread = new PostInitThread(servletContext, contextFactory);
				// The post-init thread builds the context; join makes sure it has finished or
				// recorded its failure before either is read.
				postInitThread.start();
				postInitThread.join();
				// A start failure is stored as this servlet context attribute, not thrown to the
				// caller, so it is rethrown here.
				Object failure = servletContext.getAttribute("INITIALIZATION_FAILED_EXCEPTION");
				if (failure instanceof Throwable) {
					throw new IllegalStateException("Server start failed", (Throwable) failure);
				}
				context = contextFactory.getContext();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	public static <T> T bean(String name, Class<T> type) {
		return start().getBean(name, type);
	}

	public static ServerFacade facade() {
		return bean("serverFacade", ServerFacade.class);
	}

	/** @return a session token of the administrator the installers create */
	public static String login() {
		// The administrator's name is used as the password too.
		return facade().login(ADMIN, ADMIN, "*").getBean();
	}

	public static EmbeddedServletContext servletContext() {
		// start() fills the static fields, so they are never read before the first start.
		start();
		return servletContext;
	}

	public static File home() {
		start();
		return home;
	}
}
