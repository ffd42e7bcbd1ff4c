/*
 * Stand-in for the worker program itself: starts the engine with the server's plugins, exports
 * the worker API on an embedded HTTP server at http://127.0.0.1:<apiPort>/workerApi (Spring
 * HttpInvoker) with the WS-JDBC adapter at /wsjdbc beside it, hands file operations on sandbox
 * URLs to the server, forwards the engine's notifications (runs and CTL debugger) and heartbeats
 * to the parent node, serves its JVM's platform MBeans by JMXMP on its JMX port (the server's
 * thread and heap dumps of the worker), and stops
 * when the server releases the shared lock file (the server's way of stopping its worker, also
 * what happens when the server dies), on a stop request or when the JVM is shut down.
 */
package com.tordarel.server.worker.app;

import com.tordarel.http.server.HttpServer;
import com.tordarel.http.server.HttpServerConfiguration;
import com.tordarel.http.server.HttpServerException;
import com.tordarel.http.server.ServletWrapper;
import com.tordarel.http.server.tomcat.TomcatServerFactory;
import com.tordarel.server.worker.commons.api.BaseWorkerApi;
import com.tordarel.server.worker.commons.utils.WorkerLock;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.data.Defaults;
import org.jetel.graph.runtime.EngineInitializer;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.plugin.PluginLocation;
import org.jetel.plugin.Plugins;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.protocols.sandbox.SandboxStreamHandler;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

public class WorkerServer {

	private static final Logger logger = LogManager.getLogger(WorkerServer.class);

	/** The worker API is reached on this host only. */
	public static final String BIND_HOST = "127.0.0.1";

	public static final String WORKER_API_PATH = "/workerApi";

	private static final long LOCK_CHECK_PERIOD_MILLIS = 1000;

	private static final long STOP_TIMEOUT_MILLIS = 5000;

	private final WorkerSettings settings;
	private final LogTailAppender logTail;
	private final CountDownLatch stopped = new CountDownLatch(1);

	private ParentNodeClient parent;
	private WorkerJobs jobs;
	private HeartbeatSender heartbeat;
	private NotificationForwarder forwarder;
	private NotificationForwarder debugForwarder;
	private WorkerApiImpl api;
	private WorkerSandboxOperationHandler sandboxHandler;
	private HttpServer httpServer;
	private JMXConnectorServer jmxServer;
	private Thread lockWatcher;
	private boolean stopping;

	public WorkerServer(WorkerSettings settings, LogTailAppender logTail) {
		this.settings = settings;
		this.logTail = logTail;
	}

	/** Starts the worker; returns when it answers calls. */
	public synchronized void start() throws HttpServerException, IOException {
		logger.info("Worker starting: " + settings);
		initEngine();
		parent = new ParentNodeClient(settings);
		jobs = new WorkerJobs(parent);
		// code outside any run (sandbox URLs, wrangler detection) acts as the server's system user
		IAuthorityProxy.setDefaultProxy(new WorkerAuthorityProxy(parent, jobs));
		// file operations on sandbox URLs are the server's
		sandboxHandler = new WorkerSandboxOperationHandler(parent.getSandboxOperationHandlerApi());
		FileManager.getInstance().registerHandler(sandboxHandler);
		// sandbox URLs that the server's calls carry (serialized java.net.URL) find their handler by protocol
		URL.setURLStreamHandlerFactory(protocol -> SandboxUrlUtils.SANDBOX_PROTOCOL.equals(protocol) ? new SandboxStreamHandler() : null);
		heartbeat = new HeartbeatSender(settings, jobs, parent.getHeartbeatApi());
		forwarder = NotificationForwarder.forCloverJmx(parent.getJmxProxyApi());
		forwarder.start();
		debugForwarder = NotificationForwarder.forDebugJmx(parent.getJmxProxyApi());
		debugForwarder.start();
		api = new WorkerApiImpl(jobs, heartbeat, logTail);
		httpServer = startHttpServer(api);
		if (settings.getJmxPort() > 0) {
			jmxServer = startJmxServer(settings.getJmxPort());
		}
		heartbeat.start();
		startLockWatcher();
		logger.info("Worker started, API at http://" + BIND_HOST + ":" + httpServer.getPort() + WORKER_API_PATH);
	}

	private void initEngine() {
		List<PluginLocation> locations = new ArrayList<>();
		for (File dir : pluginDirectories(settings.getPluginsDirs())) {
			File[] plugins = dir.listFiles(File::isDirectory);
			if (plugins == null) {
				logger.warn("Engine plugin directory " + dir + " cannot be read");
				continue;
			}
			for (File plugin : plugins) {
				try {
					locations.add(new PluginLocation(plugin.toURI().toURL(), WorkerServer.class.getClassLoader()));
				} catch (MalformedURLException e) {
					logger.warn("Engine plugin " + plugin + " skipped: " + e.getMessage());
				}
			}
		}
		Plugins.setLazyClassLoading(true);
		Plugins.setSimpleClassLoading(false);
		EngineInitializer.initEngine(locations.toArray(new PluginLocation[0]), settings.getEngineConfigFile(), null);
		EngineInitializer.forceActivateAllPlugins();
	}

	private static List<File> pluginDirectories(String dirs) {
		if (dirs == null) {
			return Collections.emptyList();
		}
		List<File> result = new ArrayList<>();
		// the server joins the directories with the separator pattern's own text (WorkerCommand)
		String separators = Pattern.quote(Defaults.DEFAULT_PATH_SEPARATOR_REGEX) + "|" + Defaults.DEFAULT_PATH_SEPARATOR_REGEX;
		for (String dir : dirs.split(separators)) {
			if (!dir.trim().isEmpty()) {
				result.add(new File(dir.trim()));
			}
		}
		return result;
	}

	private HttpServer startHttpServer(BaseWorkerApi workerApi) throws HttpServerException {
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setService(workerApi);
		exporter.setServiceInterface(BaseWorkerApi.class);
		exporter.setBeanClassLoader(WorkerServer.class.getClassLoader());
		exporter.afterPropertiesSet();
		List<ServletWrapper> servlets = new ArrayList<>();
		servlets.add(new ServletWrapper(new ExporterServlet(exporter), WORKER_API_PATH));
		servlets.add(new ServletWrapper(new WorkerWsJdbcAdapter.Servlet(new WorkerWsJdbcAdapter(jobs)), WorkerWsJdbcAdapter.PATH));
		HttpServerConfiguration configuration = new HttpServerConfiguration(servlets, null, settings.getApiPort(), Optional.empty(), "worker");
		configuration.setBindHost(BIND_HOST);
		// the worker's JNDI tree (java:comp/env), which the server's tools list through the API
		configuration.setNaming(true);
		HttpServer server = new TomcatServerFactory().createServer(configuration);
		server.start();
		return server;
	}

	/** The platform MBean server by JMXMP (service:jmx:jmxmp://localhost:port), on this host only. */
	private static JMXConnectorServer startJmxServer(int port) throws IOException {
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:jmxmp://localhost:" + port),
				Collections.singletonMap("jmx.remote.server.address.wildcard", "false"), ManagementFactory.getPlatformMBeanServer());
		server.start();
		logger.info("Worker JMX at " + server.getAddress());
		return server;
	}

	/**
	 * The server holds the lock on the lock file while the worker is to run. As soon as this
	 * process can take the lock, the server has let it go (or is gone), and the worker stops.
	 */
	private void startLockWatcher() {
		final File lockFile = settings.getLockFile();
		if (lockFile == null) {
			logger.warn("No lock file given; the worker stops only when asked");
			return;
		}
		lockWatcher = new Thread(() -> {
			WorkerLock lock = new WorkerLock(lockFile);
			try {
				while (!Thread.currentThread().isInterrupted()) {
					if (!lockFile.exists() || lock.tryLock()) {
						lock.tryUnlock();
						logger.info("Lock file " + lockFile + " released by the server, worker stopping");
						new Thread(this::stop, "WorkerStop").start();
						return;
					}
					Thread.sleep(LOCK_CHECK_PERIOD_MILLIS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (IOException e) {
				logger.error("Lock file " + lockFile + " cannot be checked, worker stopping", e);
				new Thread(this::stop, "WorkerStop").start();
			}
		}, "WorkerLockWatcher");
		lockWatcher.setDaemon(true);
		lockWatcher.start();
	}

	/** Stops the worker: runs are aborted, the last notifications sent and the API closed. */
	public void stop() {
		synchronized (this) {
			if (stopping) {
				return;
			}
			stopping = true;
		}
		logger.info("Worker stopping");
		try {
			if (lockWatcher != null && lockWatcher != Thread.currentThread()) {
				lockWatcher.interrupt();
			}
			if (heartbeat != null) {
				heartbeat.stop();
			}
			if (jobs != null) {
				jobs.shutdown(STOP_TIMEOUT_MILLIS);
			}
			if (forwarder != null) {
				forwarder.stop(STOP_TIMEOUT_MILLIS);
			}
			if (debugForwarder != null) {
				debugForwarder.stop(STOP_TIMEOUT_MILLIS);
			}
			if (api != null) {
				api.shutdown();
			}
			if (httpServer != null && httpServer.isRunning()) {
				httpServer.stop();
			}
			if (jmxServer != null) {
				jmxServer.stop();
			}
			if (sandboxHandler != null) {
				FileManager.getInstance().unregisterHandler(sandboxHandler);
			}
			EngineInitializer.shutdown();
		} catch (HttpServerException | IOException | RuntimeException e) {
			logger.error("Worker did not stop cleanly", e);
		} finally {
			stopped.countDown();
			logger.info("Worker stopped");
		}
	}

	/** Waits until the worker has stopped. */
	public void awaitStop() throws InterruptedException {
		stopped.await();
	}

	public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
		return stopped.await(timeout, unit);
	}

	/** The port the worker API listens on. */
	public int getApiPort() {
		return httpServer == null ? -1 : httpServer.getPort();
	}

	public WorkerApiImpl getApi() {
		return api;
	}
}
