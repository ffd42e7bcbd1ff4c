/*
 * Runs a one-shot, two-phase startup for the multi-JVM worker components. initialize() prepares
 * the configuration, port pool and worker command when the configured initial worker count is
 * above zero, and it records either success or the thrown error. startModule() blocks on a latch
 * until initialize() has finished, then either starts the worker manager or hands it the recorded
 * error. The four collaborators arrive through the @Resource setters and must be set before either
 * phase runs.
 */
package com.tordarel.server.worker;

import com.tordarel.server.worker.portpool.PortPoolManager;
import com.tordarel.server.worker.settings.WorkerConfiguration;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * This class controls lifecycle of Multi JVM Workers.
 */
public class MultiJvmWorkerModule {

	public static final String MODULE_NAME = "multiJvmModule";

	private static final Logger LOGGER = Logger.getLogger(MultiJvmWorkerModule.class);

	private PortPoolManager portPoolManager;
	private WorkerCommand workerCommand;
	private WorkerConfiguration multiJvmConfiguration;
	private WorkerManager workerManager;

	private volatile boolean initialized;
	private volatile Throwable initializationError;
	/**
	 * Static, so one latch is shared by every instance of this class, and the first completed
	 * initialize() on any instance releases all waiters.
	 */
	private static final CountDownLatch initLatch = new CountDownLatch(1);

	/**
	 * Initializes Multi JVM Worker components. Can be called only once.
	 * A failure is recorded and available via {@link #getInitializationError()}.
	 */
	public void initialize() {
		// Fails on a second call whether the first one succeeded or failed, since each outcome
		// sets one of these two fields.
		if (initialized || initializationError != null)
			throw new IllegalStateException("Can not call initialize() twice");

		try {
			if (isMultiJvmEnabled()) {
				LOGGER.debug("Multi JVM Worker Module is initializing.");
				initializeComponents();
				LOGGER.debug("Multi JVM Worker Module successfully initialized.");
			} else {
				LOGGER.debug("Multi JVM Worker Module is disabled.");
			}

			// Also reached when the module is disabled, so isInitialitationSuccess() reports true
			// in that case.
			initialized = true;
		} catch (Throwable e) {
			initializationError = e;
			LOGGER.fatal("Worker systems initialization failed", e);
			LOGGER.debug("Multi JVM Worker Module failed to initialize.");
			initialized = false;
		} finally {
			// Counted down on both success and failure; without this a failed initialize() would
			// leave startModule() blocked forever.
			initLatch.countDown();
		}
	}

	/**
	 * Waits for initialization to complete.
	 */
	public void waitForInitialization() {
		try {
			initLatch.await();
		} catch (InterruptedException e) {
			throw new RuntimeException("Worker systems initialization interrupted", e);
		}
	}

	public boolean isInitialitationSuccess() {
		return initialized;
	}

	public Throwable getInitializationError() {
		return initializationError;
	}

	/**
	 * Starts Multi JVM Worker Module operations. Waits for initialization to complete first.
	 */
	public void startModule() {
		waitForInitialization();

		// A disabled module neither starts the manager nor reports an error, even though
		// initialize() has run.
		if (!isMultiJvmEnabled()) {
			return;
		}

		if (initialized) {
			workerManager.startManager();
		} else {
			workerManager.handleError(initializationError);
		}
	}

	/**
	 * Initializes all components that Multi JVM Worker Module needs to function.
	 */
	private void initializeComponents() throws Throwable {
		// Configuration goes first, then the port pool, then the worker command; a throw from any
		// step skips the remaining ones and is caught in initialize().
		multiJvmConfiguration.init();
		portPoolManager.init();
		workerCommand.init();
	}

	public boolean isMultiJvmEnabled() {
		// A count of zero or below disables the module.
		return multiJvmConfiguration.getInitialWorkers() > 0;
	}

	@Resource
	public void setMultiJvmConfiguration(WorkerConfiguration multiJvmConfiguration) {
		this.multiJvmConfiguration = multiJvmConfiguration;
	}

	@Resource
	public void setPortPoolManager(PortPoolManager portPoolManager) {
		this.portPoolManager = portPoolManager;
	}

	@Resource
	public void setWorkerCommand(WorkerCommand workerCommand) {
		this.workerCommand = workerCommand;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
}
