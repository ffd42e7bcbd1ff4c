package com.tordarel.server.worker.manager;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.MonitoredInvocationHandler;
import com.tordarel.server.worker.WorkerApiClientFactory;
import com.tordarel.server.worker.WorkerArtifactManager;
import com.tordarel.server.worker.WorkerConfiguration;
import com.tordarel.server.worker.WorkerInstance;
import com.tordarel.server.worker.WorkerMetricChannelProvider;
import com.tordarel.server.worker.commons.api.BaseWorkerApi;
import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.commons.api.WorkerRunningConfiguration;
import com.tordarel.server.worker.errors.WorkerCommandException;
import com.tordarel.server.worker.errors.WorkerConfigException;
import com.tordarel.server.worker.errors.WorkerException;
import com.tordarel.server.worker.errors.WorkerProcessException;
import com.tordarel.server.worker.errors.WorkerTimeoutException;
import com.tordarel.server.worker.settings.WorkerHealthSettings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteAccessException;

/**
 * This class represents a Worker node inside Server.
 * It keeps track of several states for the worker.
 * State changes are triggered from the caller thread or from worker tasks:
 * 	- Cleanup task cleans up worker process
 * 	- Process watcher waits for the worker process death and initiates cleanup
 */
abstract public class WorkerLifeCycleImpl implements WorkerInstance {

	/** Logger for WPC */
	private static final Logger log = Logger.getLogger(WorkerLifeCycleImpl.class);

	/** Id of the node owning the worker */
	private final String nodeId;

	// =============================================
	// ============ DYNAMIC STATE ==================
	// =============================================

	/** Guarded worker state */
	private volatile WorkerState state = WorkerState.STOPPED;

	/**
	 * Worker process of the current run.
	 * It is set when process initialization starts and it remains
	 * set until the state is reset.
	 */
	private volatile WorkerProcess2 process;

	/** Minimal API for worker communications */
	private volatile BaseWorkerApi api;

	/** Time when worker has entered the running state (nanos) */
	protected long runningSinceNanos;

	/** Last heartbeat message between SC and Worker */
	private volatile Heartbeat heartbeat;

	/** WPC time of last heartbeat */
	private long lastHeartbeatTime;

	/** Worker to SC last successful communication */
	private long lastIncomingNanos;

	/** SC to worker last successful communication */
	private long lastOutgoingNanos;

	/** SC to worker communication error count - reset by ANY success */
	private long errorCount = 0;

	/** Worker Heartbeat checking suspended */
	protected volatile boolean heartbeatPaused = false;

	/**
	 * A list of tracked worker tasks, guarded for iteration.
	 * The tasks are cancelled and removed on every state change.
	 */
	private final Collection<Future<?>> futures = new ArrayList<>();

	/**
	 * Worker process parameters for current worker run.
	 * Guarded. Will be updated by start process execution.
	 */
	protected WorkerConfiguration processParams;

	// =============================================
	// ============= INFORMATION ===================
	// =============================================

	/** Command line as executed for starting the worker process */
	protected String commandLine;

	/** Last cause of worker init failure */
	protected Throwable errorCause;

	// =============================================
	// ============= SPRING BEAN ===================
	// =============================================

	/**
	 * Executor for worker tasks.
	 */
	private ExecutorService executor;

	/**
	 *	Spring-managed bean for launching worker processes
	 */
	private WorkerProcessFactory processLauncher;

	/** Factory of worker APIs for this worker */
	private WorkerApiClientFactory apiFactory;

	/** Bean providing server licenses */
	private ServerLicenseManager licenseBean;

	/** Bean providing server configuration properties */
	private ServerConfiguration configuration;

	/** Bean of Spring for accessing general worker properties */
	private com.tordarel.server.worker.settings.WorkerConfiguration multiJvmManager;


	/** Spring bean for handling job's clean-up */
	private WorkerJobCleaner jobManager;

	/**
	 * Spring bean notifying listeners about worker state changes
	 */
	private ServerEventNotificator eventNotificator;

	private WorkerArtifactManager artifactManager;
	
	private WorkerMetricChannelProvider workerMetricChannelProvider;
	
	private PoolingHttpClientConnectionManager connectionManager;

	public enum WorkerState {
		/**
		 * Worker process is not running. Entering this state shuts down any
		 * remaining process, resets the state and schedules a new start.
		 */
		STOPPED(true) {
			@Override
			public void enterState(final WorkerLifeCycleImpl impl) {
				// The shutdown of the old process runs on the executor, while resetState runs
				// synchronously in the finally block. The process reference is captured first
				// because resetState nulls the field.
				try {
					// try to call shutdown on running process if exists...
					final WorkerProcess2 runningProcess = impl.currentProcess();
					if (runningProcess != null) {
						impl.submitRunnable(new Runnable() {

							@Override
							public void run() {
								try {
									runningProcess.shutdown();
								} catch (Exception e) {
									log.warn("Worker cleanup failed", e);
								}
							}
						});
					}
				} finally {
					// release process and reset all state information...
					impl.resetState();
				}
				
				// STOPPED always schedules its own transition to STARTING. A worker that stops or
				// dies is therefore restarted automatically unless the state changes in the
				// meantime, for example to DESTROYED.
				impl.submitRunnable(new Runnable() {
					@Override
					public void run() {
						impl.transitionState(WorkerState.STOPPED, WorkerState.STARTING);
					}
				});
			}
			
			@Override
			public void actionStart(final WorkerLifeCycleImpl impl) {
				impl.transitionState(STOPPED, STARTING);
			}
			
		},
		/**
		 * Worker process is being launched. Failed starts are retried;
		 * when no attempts are left the worker switches to ERROR state.
		 */
		STARTING(true) {
			@Override
			public void enterState(WorkerLifeCycleImpl impl) {
				impl.submitCallable(new StartupTask(impl));
			}
		},
		/**
		 * Worker process has been launched and is providing service. The
		 * process can be restarted immediately or after all jobs finish
		 */
		RUNNING(true) {
			@Override
			public void enterState(final WorkerLifeCycleImpl impl) {
				impl.runningSinceNanos = System.nanoTime();
				final WorkerProcess2 runningProcess = impl.currentProcess();
				impl.submitTracked(new ProcessWatchTask(impl, runningProcess) {
					@Override
					protected void onPrepare() {
						log.warn("====== Worker " + impl.getName() + " has terminated unexpectedly");
						impl.transitionState(RUNNING, STOPPED);
					}
				});
				
				impl.submitTracked(new HeartbeatMonitorTask(impl, runningProcess) {
					@Override
					protected void onPrepare() {
						impl.transitionState(RUNNING, STOPPING);
					}
				});
			}
			
			@Override
			public void actionRestartNow(WorkerLifeCycleImpl impl) {
				logRestart(impl);
				impl.setState(STOPPING);
			}
			
			@Override
			public void actionRestartWhenIdle(WorkerLifeCycleImpl impl) {
				impl.transitionState(RUNNING, SUSPENDED);
				log.info("====== Worker " + impl.getName() + " is waiting for restart after all jobs finish");
			}
			
		},
		/**
		 * Worker is waiting for its jobs to finish before it is restarted
		 */
		SUSPENDED (true) {
			@Override
			public void enterState(final WorkerLifeCycleImpl impl) {
				final WorkerProcess2 runningProcess = impl.currentProcess();
				impl.submitTracked(new ProcessWatchTask(impl, runningProcess) {
					@Override
					protected void onPrepare() {
						log.warn("====== Worker " + impl.getName() + " has terminated unexpectedly");
						impl.transitionState(SUSPENDED, STOPPED);
					}
				});
				
				
				impl.submitTracked(new HeartbeatMonitorTask(impl, runningProcess) {
					@Override
					protected void onPrepare() {
						impl.transitionState(SUSPENDED, STOPPING);
					}
				});

				impl.submitTracked(new JobsDrainWaiter(impl) {
					@Override
					protected void onPrepare() {
						impl.transitionState(SUSPENDED, STOPPING);
					}
				});
			}
			@Override
			public void actionRestartNow(WorkerLifeCycleImpl impl) {
				logRestart(impl);
				impl.setState(STOPPING);
			}
		},
		/**
		 * Worker process is being shut down. Running jobs are aborted and
		 * the process is terminated, then the worker switches to STOPPED
		 */
		STOPPING(true) {
			@Override
			public void enterState(final WorkerLifeCycleImpl impl) {
				final WorkerProcess2 runningProcess = impl.currentProcess();
				// wait for the process to completely shut down
				final Future<?> stopFuture = impl.submitTracked(new ProcessWatchTask(impl, runningProcess) {
					@Override
					protected void onPrepare() {
						impl.transitionState(STOPPING, STOPPED);
					}
				});

				// abort jobs
				impl.submitCallable(new AbstractWorkerTask() {
					@Override
					protected void run() {
						impl.getApi().abortAllJobs();
					}
				});
				// try shutting down process after timeout
				impl.submitCallable(new AbstractWorkerTask() {
					@Override
					protected void run() throws InterruptedException {
						// give the jobs some time to abort
						Thread.sleep(impl.getShutdownTimeout());
						runningProcess.shutdown();
					}
				});
				// confirm the proces is really gone
				impl.submitCallable(new AbstractWorkerTask() {
					@Override
					protected void run() throws Exception {
						// Whether the watcher saw the process exit or the stop timeout (30 s by
						// default) passed, the finally block forces STOPPED. This keeps the worker
						// from staying in STOPPING forever.
						try {
							impl.awaitStop(runningProcess, stopFuture);
						} finally {
							impl.transitionState(STOPPING, STOPPED);
						}
					}
				});
			}
		},
		/**
		 * Worker process failed to start. The worker remains in this state
		 * until it is started again.
		 */
		ERROR(false) {
			@Override
			public void actionStart(WorkerLifeCycleImpl impl) {
				impl.transitionState(ERROR, STARTING);
			}
			
		},		
		/**
		 * Fatal error has occurred while working with the process.
		 * Further fatal errors are ignored.
		 */
		FATAL(false) {
			@Override
			public void fatalError(WorkerLifeCycleImpl impl) {
				// do nothing
			}
		},
		/**
		 * State after the worker had been destroyed. This is final state
		 * for the worker and worker instance should be thrown away
		 */
		DESTROYED(false) {
			@Override
			public void actionDestroy(WorkerLifeCycleImpl impl) {
				// do nothing
			}
		};

		/** Flag if worker is considered to be alive in current state */
		private boolean alive;

		private WorkerState (final boolean alive) {
			this.alive = alive;
		}

		/** {@code true} if this state have process running or can have it running under some conditions */
		public boolean isWorkerAlive() {
			return alive;
		}

		/** process currently executed when entering a new state. */
		public void enterState(final WorkerLifeCycleImpl impl) {
			// do nothing
		}

		public void actionStart(final WorkerLifeCycleImpl impl) {
			// do nothing
		}
		
		public void actionRestartNow(WorkerLifeCycleImpl impl) {
			// do nothing
		}
		
		public void actionRestartWhenIdle(WorkerLifeCycleImpl impl) {
			// do nothing
		}

		public void fatalError(final WorkerLifeCycleImpl impl) {
			// change the state to fatal error
			impl.setState(FATAL);
		}

		public void actionDestroy(final WorkerLifeCycleImpl impl) {
			// The state is set to DESTROYED first. Any later transitionState from STARTING,
			// RUNNING or other states then no longer matches, so no restart is scheduled.
			impl.setState(DESTROYED);
			final WorkerProcess2 runningProcess = impl.currentProcess();
			if (runningProcess != null) {
				try {
					impl.submitCallable(new AbstractWorkerTask() {
						
						@Override
						protected void run() {
							BaseWorkerApi api = impl.getApi();
							if (api != null) {
								api.abortAllJobs();
							}
						}
					});
					// The drain waiter is tracked, but the wait on it is bounded by the shutdown
					// timeout. A TimeoutException only logs, and the finally block still cancels
					// tasks and kills the process.
					Future<?> stopFuture = impl.submitTracked(new JobsDrainWaiter(impl));
					// wait for all jobs to finish
					stopFuture.get(impl.getShutdownTimeout(), TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					log.warn("Aborting jobs timed out");
				} catch (Exception ex) {
					log.warn("Failed to abort jobs in worker", ex);
				} finally {
					// cancel running task not to interfere with the death stroke
					impl.cancelTasks();
					runningProcess.shutdown();
				}
			}

			log.info("====== Worker " + impl.getName() + " has been destroyed");
		}
		
		/**
		 * Default logging for worker restart
		 */
		protected void logRestart(final WorkerLifeCycleImpl impl) {
			log.info("====== Restarting worker " + impl.getName());
		}
	}

	private static class StartupTask extends BaseWorkerTask {

		// maximum number of start attempts
		private final int maxRestarts;

		public StartupTask(final WorkerLifeCycleImpl lifeCycle) {
			super(lifeCycle);
			final int maxSettingValue = lifeCycle.getMaxRestarts();
			this.maxRestarts = maxSettingValue;
		}

		private WorkerProcess2 startWorker() throws WorkerException, InterruptedException {
			checkInterrupted();

			// we set both process and parameters atomically
			synchronized (lifeCycle) {
				try {
					lifeCycle.workerMetricChannelProvider.init();
					final WorkerConfiguration prepareParams = lifeCycle.artifactManager.createWorkerConfiguration(lifeCycle.processParams);
					lifeCycle.processParams = prepareParams;
				} catch (WorkerConfigException | WorkerCommandException ex) {
					// release resources of the current configuration
					if (lifeCycle.processParams != null) {
						// The release happens only when parameters exist; the field is then
						// nulled, so it is never released twice.
						lifeCycle.artifactManager.onWorkerStop(lifeCycle.processParams);
					}
					lifeCycle.processParams = null;
					lifeCycle.commandLine = "Could not create worker command";
					lifeCycle.errorCause = ex;
					throw ex;
				}

				checkInterrupted();

				// create process
				lifeCycle.process = lifeCycle.processLauncher.create(lifeCycle.getName(), lifeCycle.processParams);
				lifeCycle.commandLine = lifeCycle.process.getCommandLine();
				logStartupParameters(lifeCycle.processParams);
				logCommandLine(lifeCycle.commandLine);

				if (lifeCycle.processParams.getSecretSettings().getPasswordFile() != null) {
					try {
						if (log.isDebugEnabled()) {
							log.debug("Creating Worker SSL password file " +
									lifeCycle.processParams.getSecretSettings().getPasswordFile().toAbsolutePath().toString() +
									" with properties:");
							
							for (String prop : lifeCycle.processParams.getSecretSettings().getEncryptedPasswords()) {
								log.debug("\t" + prop);
							}
						}
						lifeCycle.processLauncher.writePasswordFile(lifeCycle.processParams.getSecretSettings());
					} catch (WorkerProcessException ex) {
						log.error("Could not create Worker SSL passwords file " +
								lifeCycle.processParams.getSecretSettings().getPasswordFile().toAbsolutePath().toString(), ex);
						lifeCycle.errorCause = ex;
						throw ex;
					}
				}
				
				// Password properties are cleared after the optional file write, so they do not
				// stay in memory for the rest of the run.
				lifeCycle.processParams.getSecretSettings().clearEncryptedPasswords();

				return lifeCycle.process;
			}
		}

		private void waitForStartup(final WorkerProcess2 workerProcess)
				throws IOException, TimeoutException, ExecutionException, InterruptedException {
			// watcher of the process, cancelled when we are done with waiting
			Future<?> watchFuture = null;
			try {
				checkInterrupted();
				// start the process
				workerProcess.start2();
				// wait for node initialization
				checkInterrupted();

				final Future<?> localInitializerFuture = lifeCycle.submitCallable(
						new WorkerInitializer(lifeCycle)
				);
				// The watcher cancels the initializer if the process dies during startup. get()
				// then throws CancellationException, which is reported as an IOException so the
				// retry loop counts it as an ordinary failed attempt.
				watchFuture = lifeCycle.submitTracked(new ProcessWatchTask(lifeCycle, workerProcess) {

					@Override
					protected void onPrepare() {
						localInitializerFuture.cancel(true);
					}
				});

				try {
					localInitializerFuture.get(
							lifeCycle.getStartupTimeout(),
							TimeUnit.MILLISECONDS);
					// clear cause that started the error state - we successfully returned to normal
					lifeCycle.errorCause = null;
				} catch (CancellationException e) {
					throw new IOException("Worker process terminated unexpectedly during startup");
				} finally {
					localInitializerFuture.cancel(true);
					checkInterrupted();
				}
			} catch (Exception e) {
				// store error cause
				lifeCycle.errorCause = e;
				// A failed startup shuts down the process and resets state before the exception is
				// rethrown, so the next retry begins with no process set.
				cleanupAfterFailure(workerProcess, watchFuture);
				throw e;
			} finally {
				// stop watching the process
				if (watchFuture != null) {
					watchFuture.cancel(true);
				}
			}
		}

		private boolean startWithRetries() throws InterruptedException, WorkerException {
			// When maxRestarts is zero or negative, the loop body never runs and startup fails
			// immediately with WorkerTimeoutException.
			for (int i = 0; i < maxRestarts; i++) {
				try {
					final WorkerProcess2 workerProcess = startWorker();
					waitForStartup(workerProcess);
					// startWithRetries either returns true or throws, so the ERROR branch in run()
					// is reached only through exceptions.
					return true;
				} catch (WorkerException ex) {
					// ok terminate now... cannot do anything else
					throw new WorkerTimeoutException("Worker " + lifeCycle.getName() + " is unable to start.", ex);
				} catch (InterruptedException ex) {
					// interrupted - we cannot do anything else but exit
					throw ex;
				} catch (Exception e) {
					logStartupFailure(i, e);
					delayRestart(i, e);
				}
			}
			// no more restarts pending
			throw new WorkerTimeoutException("Worker " + lifeCycle.getName() + " is unable to start.");
		}
		
		@Override
		public void run() {
			try {
				if (startWithRetries()) {
					lifeCycle.transitionState(WorkerState.STARTING, WorkerState.RUNNING);
					log.info("====== Worker " + lifeCycle.getName() + " is running");
				} else {
					lifeCycle.transitionState(WorkerState.STARTING, WorkerState.ERROR);
				}
			} catch (InterruptedException e) {
				// only debug log for now
				log.debug("Worker startup interrupted", e);
				lifeCycle.transitionState(WorkerState.STARTING, WorkerState.ERROR);
			} catch (Exception e) {
				// coming from startWithRetries() - this is startup error!
				log.error("====== Unable to start worker " + lifeCycle.getName(), e);
				lifeCycle.transitionState(WorkerState.STARTING, WorkerState.ERROR);
			}

		}

		private void logStartupFailure(int i, Exception e) {
			// calculate if we have any attempt left...
			final int attemptsLeft = maxRestarts - (i + 1);

			final boolean timeoutEx = e instanceof TimeoutException;
			String message = String.format(timeoutEx ?
					"====== Worker %s startup timed out. " :
					"====== Worker %s failed to start. ", lifeCycle.getName());
			Exception cause = timeoutEx ? null : e; // no stack trace for timeouts

			if (attemptsLeft > 0) {
				message += "Remaining restart attempts: " + attemptsLeft;
				log.warn(message, cause);
			} else {
				message += "No more restarts will be attempted.";
				log.error(message, cause);
			}
		}

		private void delayRestart(int i, Exception e) throws InterruptedException {
			final int attemptsLeft = maxRestarts - (i + 1);
			final long restartDelay = lifeCycle.getRestartDelay();
			// No sleep follows the last attempt, so the final failure is reported without delay.
			if (attemptsLeft > 0) {
				// delay on subsequent tasks
				if (restartDelay > 0) {
					log.info("====== Worker " + lifeCycle.getName() + " restart attempt " + (i+1) +
							" is delayed by " + TimeUnit.MILLISECONDS.toSeconds(restartDelay) +" seconds");
					TimeUnit.MILLISECONDS.sleep(restartDelay);
				}
				if (log.isDebugEnabled()) {
					log.debug("------ Worker " + lifeCycle.getName() + " restart attempt " + (i + 1));
				}
			}
		}

		private void checkInterrupted() throws InterruptedException {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
		}

		private void logCommandLine(String commandLine) {
			// Log generated worker command line argv.
			log.info("====== Worker " + lifeCycle.getName() + " startup command line:\n" + commandLine);
		}

		private void logStartupParameters(WorkerConfiguration params) {
			// Log startup parameters.
			final String message = "====== Worker " + lifeCycle.getName() + " startup parameters:\n" +
					"\tWorker HTTP port (-Dserver.port): \t\t\t" + params.getApiPort() + '\n' +
					"\tWorker JMX monitoring port (-Dworker.jmx.port): \t" + params.getJmxPort() + '\n' +
					"\tWorker SSL port (-Dworker.ssl.port): \t\t\t" + params.getSslPort() + '\n' +
					"\tParent node of the worker (-Dparent.node.id): \t\t" + params.getParentNodeId() + '\n' +
					"\tHeap memory (-Xmx): \t\t\t\t\t" + (params.getMaxHeapMb() != 0 ? params.getMaxHeapMb() : "using Java default") + '\n' +
					"\tWorker classpath: \t\t\t\t\t" + StringUtils.toNotNullString(params.getAdditionalClasspath()) + '\n' +
					"\tWorker user-defined JVM arguments: \t\t\t" + StringUtils.toNotNullString(params.getJvmOptions()) + '\n';
			log.info(message);
		}

		private void cleanupAfterFailure(final WorkerProcess2 workerProcess, final Future<?> readerFuture) {
			try {
				if (workerProcess != null) {
					// always call shutdown
					workerProcess.shutdown();
					if (readerFuture != null) {
						lifeCycle.awaitStop(workerProcess, readerFuture);
					}
				}
			} catch (CancellationException e) {
				log.debug("Worker shutdown interrupted", e);
			} catch (Exception e) {
				log.warn("Worker cleanup failed", e);
			} finally {
				// release process and reset all state information...
				lifeCycle.resetState();
			}

		}
	}

	private void awaitStop(WorkerProcess2 workerProcess, Future<?> future)
			throws InterruptedException, ExecutionException {
		try {
			future.get(getStopTimeout(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			log.warn("====== Worker " + getName() + " failed to stop in time, abandoning the process");
			// abandon the old process
			if (workerProcess == process) {
				synchronized (this) {
					if (workerProcess == process) {
						artifactManager.onWorkerStop(processParams);
						processParams = null;
					}
				}
			}
		}

	}

	protected WorkerRunningConfiguration createRunningConfiguration() {
		WorkerRunningConfiguration runningConfig = new WorkerRunningConfiguration();
		
		runningConfig.setDisableChunkProtocol(configuration.getBooleanProperty("cluster.edge.disableChunkProtocol"));
		runningConfig.setOpenSSHConfigPath(configuration.getProperty("openssh.config.file"));
		
		WorkerRunningConfiguration.ChunkRemoteEdgeConfig chunkRemoteEdgeConfig = new WorkerRunningConfiguration.ChunkRemoteEdgeConfig();
		chunkRemoteEdgeConfig.setChunkReadRetries(configuration.getIntProperty("cluster.edge.chunkReadRetries"));
		chunkRemoteEdgeConfig.setChunkSize(configuration.getIntProperty("cluster.edge.chunkSize"));
		chunkRemoteEdgeConfig.setChunkWaitTimeout(configuration.getIntProperty("cluster.edge.chunkWaitTimeout"));
		chunkRemoteEdgeConfig.setConnectTimeout(configuration.getIntProperty("cluster.edge.connectTimeout"));
		chunkRemoteEdgeConfig.setHandshakeTimeout(configuration.getIntProperty("cluster.edge.handshakeTimeout"));
		chunkRemoteEdgeConfig.setReadTimeout(configuration.getIntProperty("cluster.edge.readTimeout"));
		chunkRemoteEdgeConfig.setDisableCertificateValidation(configuration.getBooleanProperty("cluster.ssl.disableCertificateValidation", false));
		
		runningConfig.setChunkRemoteEdgeConfig(chunkRemoteEdgeConfig);
		runningConfig.setAdditionalClasspath(configuration.getAdditionalClasspath());
		
		return runningConfig;
	}

	void handleMissingHeartbeat(final long sinceNanos) {
		log.warn("====== Worker " + getName() + " is unavailable too long. "
				+ "The worker will be restarted.");
		try {
			Future<?> future = submitCallable(
					new AbstractWorkerTask() {

						@Override
						protected void run() throws Exception {
							jobManager.logWorkerUnavailable(sinceNanos, WorkerLifeCycleImpl.this.getName());
						}
					});
			// it shouldn't take too much time
			future.get(1, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			log.debug("Missing heartbeat, job execution logs update took longer than 1s, continuing.", e);
		} catch (Exception e) {
			log.warn("Missing heartbeat, job execution logs update failed.", e);
		}
	}

	private void updateLogsForUser(WorkerProcess2 workerProcess, final User user) {
		if (workerProcess != null) {
			final long processId = workerProcess.getPid();
			submitRunnable(new Runnable() {
                
                @Override
                public void run() {
                    jobManager.logAbortByUser(processId, user);
                }
            });
		}
	}

	void onProcessTerminated(final long processId) {
		log.info("====== Worker " + getName() + " has terminated");
		submitRunnable(new Runnable() {
			@Override
			public void run() {
				jobManager.markJobsUnknown(processId);
			}
		});
	}

	protected BaseWorkerApi getApi() {
		return api;
	}

	public void reloadLicenses(List<LicenseDescriptor> licenses) {
		if (api != null) {
			api.reloadLicense(licenses);
		}
	}

	// ##############################
	// ### STATUS MANAGEMENT
	// ##############################

	/**
	 * Handles heartbeat messages received from worker
	 * 
	 * The heartbeat reception is intentionally NOT synchronized not to delay in
	 * case of bad situations
	 */
	@Override
	public void handleHeartbeat(final Heartbeat newHeartbeat) {
		if (newHeartbeat == null) {
			log.error("State of heartbeat from worker " + getName() + " is null");
		} else {
			if (log.isTraceEnabled()) {
				log.trace(newHeartbeat);
			}
			
			String parentNodeId = newHeartbeat.getParentNodeId();
			
			// A heartbeat carrying another parent node id is rejected. A null parent id is
			// accepted.
			if (parentNodeId != null && !parentNodeId.equals(nodeId)) {
				log.error("Worker " + getName() + " belongs to cluster node " + parentNodeId);
				return;
			}
			
			final WorkerProcess2 runningProcess = process;
			// A heartbeat is accepted only when its process id matches the current process, so
			// late messages from a previous run are dropped.
			if (runningProcess == null ||
					runningProcess.getPid() != newHeartbeat.getProcessSeqId()) {
				// Discarded obsolete heartbeat
				log.warn("Ignoring obsolete heartbeat on worker " + getName());
				return;
			}
			
			// heartbeat collected at SC time
			this.lastHeartbeatTime = System.nanoTime();
			this.heartbeat = newHeartbeat;			
		}
	}

	// diagnosing methods

	@Override
	public String toString() {
		final Heartbeat heartbeat = this.heartbeat;
		return getName() + ' ' + state.name() + ' ' + (heartbeat != null ? Integer.valueOf(heartbeat.getRunningJobs()) : "-") + " jobs";
	}

	String getStatusLegend() {
		return "------ SC-->W is Server Core to Worker call; SC<--W is Worker to Server Core call; W.HB is Worker Heartbeat";
	}

	String describeStatus() {
		final StringBuilder sb = new StringBuilder();
		sb.append("------ ").append(toString());
		final long nowNanos = System.nanoTime();
		if (getLastOutgoingTime() != 0) {
			// The timestamps are nanoTime values; dividing by 1,000,000 gives milliseconds. A
			// value of 0 means nothing has been recorded since the last reset.
			sb.append("; SC-->W ").append(formatSeconds((nowNanos - getLastOutgoingTime())/1000000));
		}
		if (getLastIncomingTime() != 0) {
			sb.append("; SC<--W ").append(formatSeconds((nowNanos - getLastIncomingTime())/1000000));
		}
		if (getLastHeartbeatTime() != 0) {
			sb.append("; W.HB ").append(formatSeconds((nowNanos - getLastHeartbeatTime())/1000000));
		}
		if (isHeartbeatPaused()) {
			sb.append("; W.HB checking paused");
		}
		if (getErrorCount() > 0) {
			sb.append("; SC-->W errors ").append(getErrorCount());
		}
		return sb.toString();
	}

	private String formatSeconds(final long millis) {
		// Example: 12345 ms is printed as "12.345 s".
		return String.format("%d.%03d s",
				TimeUnit.MILLISECONDS.toSeconds(millis),
				millis - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))
		);
	}

	@Override
	public synchronized WorkerState getRunningState() {
		// Calling this starts the worker only from STOPPED or ERROR; other states ignore
		// actionStart.
		state.actionStart(this);
		return getState();
	}
	
	@Override
	public synchronized WorkerState failWith(Throwable cause) {
		this.errorCause = cause;
		// In FATAL, fatalError is a no-op, so only the first cause leads to a state change, though
		// the cause field is overwritten each time.
		state.fatalError(this);
		return getState();
	}
	
	@Override
	public synchronized WorkerState activateForUser(final User user) {
		final WorkerProcess2 workerProcess = currentProcess();
		
		// Job logs are updated with the pid taken before the restart, because restarting resets
		// the process.
		updateLogsForUser(workerProcess, user);
		
		state.actionRestartNow(this);
		return getState();
	}
	
	@Override
	public synchronized WorkerState getStoppedState() {
		state.actionRestartWhenIdle(this);
		return getState();
	}
	

	@Override
	public void destroy() {
		// release the worker configuration resources
		if (processParams != null) {
			// The null check is made outside the lock, so it races with startup assigning
			// processParams.
			synchronized (this) {
				artifactManager.onWorkerStop(processParams);
			}
		}
		
		state.actionDestroy(this);
	}	
	
	// ##########################
	// ## UTILITY methods for run state tracking and scheduling
	// ##########################

	@Override
	public WorkerState getState() {
		return state;
	}

	/**
	 * Gets process run sequence ID to differentiate different runs of the same worker at given node
	 * @throws IllegalStateException when the process has not been created yet
	 */
	@Override
	public long getProcessSeqId() throws IllegalStateException {
		final WorkerProcess2 current = currentProcess();
		if (current != null) {
			return current.getPid();
		}
		throw new IllegalStateException("Worker " + getName() + " is not ready");
	}

	/**
	 * Provides the current process, {@code null} when no process has been created
	 */
	private WorkerProcess2 currentProcess() {
		return this.process;
	}

	Heartbeat getHeartbeat() {
		return heartbeat;
	}

	long getLastHeartbeatTime() {
		return lastHeartbeatTime;
	}
	
	long getLastIncomingTime() {
		return lastIncomingNanos;
	}
	
	long getLastOutgoingTime() {
		return lastOutgoingNanos;
	}
	
	long getErrorCount() {
		return errorCount;
	}
	
	int getRunningJobCount() {
		final WorkerProcess2 process = currentProcess();
		if (process == null) {
			// -1 means no process exists, as distinct from zero running jobs.
			return -1;
		} else {
			return jobManager.countJobs(process.getPid());
		}
	}
	
	boolean isHeartbeatPaused() {
		return heartbeatPaused;
	}
	
	/**
	 * Schedules task execution and tracks it until the next state change
	 */
	private Future<?> submitTracked(final ScheduledWorkerTask taskDef) {
		// The submit and the add happen under the same lock as cancelTasks, so a task cannot be
		// submitted and miss a concurrent cancellation.
		synchronized (futures) {
			Future<?> future = submitCallable((Callable<?>)taskDef);
			futures.add(future);
			return future;
		}
	}

	private void cancelTasks() {
		synchronized (futures) {
			for (Future<?> future : futures) {
				future.cancel(true);
			}
			futures.clear();
		}
	}

	private Future<?> submitRunnable(final Runnable runnable) {
		return executor.submit(runnable);
	}

	private <T> Future<T> submitCallable(final Callable<T> callable) {
		return executor.submit(callable);
	}



	/** Atomically changes state of the worker if worker is in expected state */
	private synchronized void transitionState(WorkerState from, WorkerState to) {
		// Only moves when the current state still equals the expected one. Competing tasks
		// (process watcher, heartbeat monitor, jobs drain) may all try to leave RUNNING, and only
		// the first one wins; the rest become no-ops.
		if (state == from) {
			setState(to);
		}
	}

	/** Sets state in guarded manner */
	private synchronized void setState(WorkerState newState) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("Switching worker from state %s to %s", this.state, newState));
		}
		// The check comes after the debug log, so a null state is logged before the exception is
		// thrown.
		if (newState == null) {
			throw new NullPointerException("newState");
		}
		
		final WorkerState oldState = state;
		// pid is null when no process has been created
		final WorkerProcess2 process = currentProcess();
		// pid is boxed and stays null when there is no process; the event carries that null.
		Long pid = process != null ? process.getPid() : null;
		// cancel tasks of the previous state before entering the new one
		cancelTasks();
		state = newState;
		notifyStateChanged(oldState, newState, pid);		
		newState.enterState(this);
	}

	/** Reset state to startup state. */
	protected synchronized void resetState() {
		this.heartbeat = null;
		this.lastHeartbeatTime = 0;
		this.lastIncomingNanos = 0;
		this.lastOutgoingNanos = 0;
		this.errorCount = 0;
		this.heartbeatPaused = false;
		this.process = null;
		this.api = null;
		this.runningSinceNanos = 0;
	}

	private void notifyStateChanged(WorkerState oldState, WorkerState newState, Long pid) {
	    WorkerStateChangedEvent event = new WorkerStateChangedEvent(getName(), oldState, newState, pid);
	    eventNotificator.notifyListeners(event);

	}

	private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
	/**
	 * 10 s is expressed in nanoseconds for comparison with nanoTime differences.
	 */
	private static final long TEN_SECONDS_NANOS = TimeUnit.MILLISECONDS.toNanos(10 * ONE_SECOND_MILLIS);
	private static final long TWENTY_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(20);
	// how long we can wait for node to shutdown
	private static final long FIVE_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(5);
	// how long we wait for the process to stop
	private static final long THIRTY_SECONDS_MILLIS = TimeUnit.SECONDS.toMillis(30);

	private class NoticeReceiver implements MonitoredInvocationHandler.InvocationListener {

		@Override
		public void onSuccess(final Method method) {
			// the method returns without exception
			lastOutgoingNanos = System.nanoTime();
			// Any successful outgoing call resets the consecutive error count.
			errorCount = 0;
		}
		
		@Override
		public void onFailure(final Method method, final Throwable throwable) {
			if (log.isTraceEnabled()) {
				log.trace("NoticeReceiver.notifyFailure(" + method.getName() + "(), " + throwable.getClass().getCanonicalName() + ")");
			}
			// Only transport failures are counted; exceptions thrown by the worker's own logic do
			// not increase errorCount.
			if (throwable instanceof RemoteAccessException || throwable instanceof IOException) {
				// those are call not result errors
				errorCount++;
			}
		}
	}


	protected long getOneSecondMillis() {
		return ONE_SECOND_MILLIS;
	}



	protected long getTenSecondsNanos() {
		return TEN_SECONDS_NANOS;
	}



	protected long getTwentySecondsMillis() {
		return TWENTY_SECONDS_MILLIS;
	}



	protected long getShutdownTimeout() {
		return FIVE_SECONDS_MILLIS;
	}



	protected long getStopTimeout() {
		return THIRTY_SECONDS_MILLIS;
	}

	private int getMaxRestarts() {
		return multiJvmManager.getProcessSettings().getMaxStartAttempts();
	}

	private long getStartupTimeout() {
		return multiJvmManager.getProcessSettings().getStartupTimeout();
	}

	private long getRestartDelay() {
		return multiJvmManager.getProcessSettings().getRestartDelay();
	}
	
	public void setProcessLauncher(final WorkerProcessFactory processLauncher) {
		this.processLauncher = processLauncher;
	}

	public void setExecutor(final ExecutorService executor) {
		this.executor = executor;
	}

	public void setWorkerJobManager(final WorkerJobCleaner jobManager) {
		this.jobManager = jobManager;
	}

	public void setServerEventNotificator(final ServerEventNotificator notificator) {
		this.eventNotificator = notificator;
	}

	public void setApiFactory(final WorkerApiClientFactory factory) {
		this.apiFactory = factory;
	}

	public void setLicenseBean(final ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	public void setCloverConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setMultiJvmConfiguration(final com.tordarel.server.worker.settings.WorkerConfiguration multiJvmManager) {
		this.multiJvmManager = multiJvmManager;
	}

	public void setArtifactManager(WorkerArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setWorkerMetricChannelProvider(WorkerMetricChannelProvider workerMetricChannelProvider) {
		this.workerMetricChannelProvider = workerMetricChannelProvider;
	}
	
	public void setConnectionManager(PoolingHttpClientConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	WorkerHealthSettings getPoolSettings() {
		return multiJvmManager.getHealthSettings();
	}
	
	public WorkerLifeCycleImpl(final String nodeId) {
		this.nodeId = nodeId;
	}

	void setProcessParams(WorkerConfiguration processParams) {
		this.processParams = processParams;
	}



	/**
	 * Creates the worker API and initializes the worker
	 */
	void initialize() {
		log.debug("====== Worker " + getName() + " started - INITIALIZING");
		// The API is first assigned unwrapped and then replaced with the monitoring proxy, so
		// calls made after this point update lastOutgoingNanos and errorCount.
		api = apiFactory.createWorkerApi(processParams, this);
		// the created object implements BaseWorkerApi, so we can wrap it
		// to MonitoredInvocationHandler without any problem
		api = MonitoredInvocationHandler.createProxy(new NoticeReceiver(), api, BaseWorkerApi.class);
		reloadLicenses(licenseBean.getAllLicenses());
		
		api.initializeWorker(createRunningConfiguration());

	}

	@Override
	public void resume() {
		if (connectionManager != null) {
			// Expired pooled connections are closed on resume so stale connections are not reused.
			connectionManager.closeExpiredConnections();
		}
	}

	@Override
	public void suspend() {
		// mark the time of the last communication from the worker
		lastIncomingNanos = System.nanoTime();
	}
}
