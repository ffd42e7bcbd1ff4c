/*
 * Runs the shared stages of a transformation job: building the runtime environment, creating its
 * run record, binding the job logger, loading the graph and acquiring a concurrency slot,
 * registering timeout triggers, and recording failures. Every stage receives the same
 * IRuntimeEnvironment, and several stages cast it to TransformationJob, so other environment types
 * fail with a ClassCastException. The run record set by createRunRecord is read by later stages:
 * preExecutePreparation sets it READY, preExecutePrepareJobDefinition labels it, and
 * preExecuteTimers reads its start time. It must therefore exist before those stages run.
 * isWorkerExecution separately decides, through a chain of overriding rules, whether the job runs
 * in a worker JVM.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.TrackingFactory;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobStarter;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.GraphErrorDetailFactory;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.WorkerManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.jmx.GraphErrorDetail;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.LogUtils;
import org.jetel.util.property.PropertiesUtils;
import org.jetel.util.string.StringUtils;

/**
 * <b>Common lifecycle part for all clover jobs.</b>
 * <p>
 * These 3 methods are implemented here for all kinds of transformation jobs:
 * 	- {@link #prepareJobLogger(IRuntimeEnvironment)}
 * 	- {@link #preExecutePrepareJobDefinition(IRuntimeEnvironment)}
 *  - {@link #preExecuteTimers(IRuntimeEnvironment)}
 */

@SuppressFBWarnings("BC_UNCONFIRMED_CAST")

public abstract class AbstractJobLifeCycle extends AbstractJobStarter {
	
	protected static final Logger logger = Logger.getLogger(AbstractJobLifeCycle.class);
	
	/**
	 * Supplies the worker_execution property and is read only by isWorkerExecution; temp-file
	 * cleanup reads the inherited jobConfigManager instead.
	 */
	private JobConfigService graphConfigManager;
	protected TransformationGraphLoader transformationGraphManager;
	protected WorkerManager workerManager;

	@Override
	public IRuntimeEnvironment createRuntimeEnvironment(User user, JobExecutionCommand command) {
		// The cached sandbox may be null at this point; a missing sandbox is only rejected later,
		// in createRunRecord.
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(command.getSandboxCode());
		
		TransformationJob job = new TransformationJob(new RuntimeEnvironmentCore());
		job.setJobExecutionCommand(command);
		job.setUser(user);
		job.setSandbox(sandbox);
		
		return job;
	}
	
	@Override
	public IRuntimeEnvironment recreateRuntimeEnvironment(IRuntimeEnvironment environment) {
		// A TransformationJob is returned unchanged; any other type, including null (instanceof is
		// false for null), raises UnsupportedOperationException.
		if (environment instanceof TransformationJob) {
			return environment;
		} else {
			throw new UnsupportedOperationException("Cannot recreate this type of IRuntimeEnvironment " + environment);
		}
	}
	
	/**
	 * Creates the transient run record of the job and stores it in the environment.
	 */
	@Override
	public void createRunRecord(IRuntimeEnvironment environment) {
		String sandboxCode = environment.getJobExecutionCommand().getSandboxCode();
		// Fails early with SandboxNotFoundException if the command's sandbox is no longer cached,
		// before any record is created.
		if (sandboxManager.getCachedSandboxByCode(sandboxCode) == null) {
			throw new SandboxNotFoundException(sandboxCode, "Record for sandbox \"" + sandboxCode + "\" not found", null);
		}

		TransformationJob job = (TransformationJob) environment;
		RunRecord rr = null;
		if (logger.isDebugEnabled())
			logger.debug("creating RunRecord... ");
		// The database-side record is created first, and a transient record with an id is built
		// from it; only the transient record is stored on the job.
		RunRecord rrDB = runRecordHelper.createRunRecordGraph(job.getUser(), job.getGraphExecutionCommand());
		rr = runRecordHelper.createRunRecordWithId(job.getGraphExecutionCommand(), rrDB);
			
		if (logger.isDebugEnabled())
			logger.debug("created RunRecord " + rr.getId());
			
		job.setRunRecord(rr);
	}
	
	/**
	 * Creates and binds the job log appender, prints the runtime header and logs the incoming parameters.
	 */
	@Override
	public void prepareJobLogger(IRuntimeEnvironment environment) {

		// The appender is bound before the runtime header and parameters are printed, so that
		// output is written while the job appender is in place.
		TransformationJob job = (TransformationJob) environment;
		// create and bind job log appender
		job.setLogAppender(executionHelper.createAndBindJobAppender(job));
		
		// print runtime header before logging job parameters  
		LogUtils.printRuntimeHeader();
		logIncomingParameters(environment);
		
	}
	
	/**
	 * Log incoming parameters if debug level is enabled.
	 */
	protected void logIncomingParameters(IRuntimeEnvironment environment) {
		// Nothing is formatted unless JOB_LOGGER has debug enabled, so properties and dictionaries
		// are not printed needlessly.
		if (JobManager.JOB_LOGGER.isDebugEnabled()) {
			JobExecutionCommand jobExecutionCommand = environment.getJobExecutionCommand();
			String paramsAsString = PropertiesUtils.printProperties(jobExecutionCommand.getRecycledProperties());
			if(paramsAsString != null) {
				JobManager.JOB_LOGGER.debug("Incoming parameters:" + "\n" + paramsAsString);
			}
			// Dictionary values exist only on graph execution commands, and they are logged only
			// when the command actually carries them.
			if(jobExecutionCommand instanceof GraphExecutionCommand && ((GraphExecutionCommand) jobExecutionCommand).getDictionaryValues() != null) {
				JobManager.JOB_LOGGER.debug("Incoming dictionary values:" + "\n" + ((GraphExecutionCommand) jobExecutionCommand).getDictionaryValues().toString(false));
			}
		}
	}
	
	@Override
	public void preQueueCheck(IRuntimeEnvironment environment) {
		super.preQueueCheck(environment);
	}
	
	@Override
	public void preExecutePreparation(IRuntimeEnvironment environment) {
		super.preExecutePreparation(environment);
		TransformationJob job = (TransformationJob) environment;

		// Only jobs that already have a run record are registered with the local execution manager
		// as starting.
		if(environment.getRunRecord() != null) {
			localExecutionManager.addStartingJob(environment.getRunRecord().getId());
		}
		
		com.tordarel.server.utils.LogUtils.logMemoryStatus(logger);
		// The run is marked READY before the execution checks and graph loading that follow.
		job.getRunRecord().setStatus(Result.READY);
	}
	
	@Override
	public void preExecuteCheck(IRuntimeEnvironment environment) throws Exception {
		// For persistent runs, the transient record is written to the database before the
		// temp-file cleanup decision.
		if (environment.getJobExecutionCommand().isPersistentRunRecord()) {
			// synchronize the transient run record with the DB
			runRecordHelper.updateDbRunRecord(environment.getRunRecord(), false);
		}
		clearObsoleteTempFilesIfEnabled(environment);
	}

	@Override
	public void preExecutePrepareJobDefinition(IRuntimeEnvironment environment) throws Exception {
		TransformationJob job = (TransformationJob) environment;
		GraphExecutionCommand jobExecutionCommandTemp = job.getGraphExecutionCommand();
		
		// A graph already attached to the job is reused; the loader runs only when the job has
		// none.
		TransformationGraph graphForJob = job.getGraph();
		if (graphForJob == null) {
			// does not exist yet
			graphForJob = transformationGraphManager.loadExecutionGraph(job, this);
		}
		
		GraphRuntimeContext gra = graphForJob.getRuntimeContext();
		String logPath = runRecordHelper.getLogLocation(environment.getRunRecord());
		// The layout pattern and encoding come from server configuration; a missing or unsupported
		// encoding makes Charset.forName throw before the appender is touched.
		String appender = configuration.getProperty("logging.appender.jobs.pattern_layout");
		String encoding = configuration.getProperty("logging.appender.jobs.encoding");
		// update the log level of the job appender
		Appender newAppender = executionHelper.updateAppenderLogLevel(gra.getLogLevel(), environment.getRunRecord().getId(), logPath, appender, Charset.forName(encoding), job.getLogAppender()); 
		
		//refresh appender in the job
		if(newAppender != null) {
			job.setLogAppender(newAppender);
		} 
		
		// Edge debugging gets a temp directory tied to this run id; if it cannot be created,
		// preparation stops with a RuntimeException.
		if (gra.isEdgeDebugging()){
			// create empty directory for debug data in edge debugging
			try {
				File debugFolder = tempFileManager.newDir("clover-debug", -1, environment.getRunRecord().getId());
				gra.setDebugDirectory(debugFolder.getAbsolutePath());
			} catch (TempFileCreationException e) {
				throw new RuntimeException("Could not create directory for debug data.", e);
			}
		}		
		if (graphForJob != null) {
			// Partition-worker executions do not acquire a slot from the concurrent execution
			// manager; every other run type with a record does.
			if (job.getRunRecord() != null && jobExecutionCommandTemp.getExecutionType() != RunRecord.ExecutionType.PARTITION_WORKER) {
				concurrentExecutionGraphManager.acquireSlot(job);
			}
			// An explicit execution label is kept. Otherwise the graph's own label is used, and
			// failing that, the name of whatever triggered the run.
			if (StringUtils.isEmpty(job.getRunRecord().getExecutionLabel())) {
				if (graphForJob.getExecutionLabel() != null) { // check graph defined execution label
					job.getRunRecord().setExecutionLabel(graphForJob.getExecutionLabel());
				} else {
					job.getRunRecord().setExecutionLabel(jobExecutionCommandTemp.getTriggeredByName());					
				}	
			}
		}

	}
	
	/**
	 * Prepares TimeoutEvent triggers.
	 */
	@Override
	public void preExecuteTimers(IRuntimeEnvironment environment) {
		
		// Listeners are looked up only when the command fires events. The list is stored on the
		// job even when empty, and triggers are created only for a non-empty list, measured from
		// the run record's start time in milliseconds.
		TransformationJob job = (TransformationJob) environment;
		GraphExecutionCommand jec = job.getGraphExecutionCommand();
		
		// looks for timeout listeners and registers their triggers
		if (jec.fireEvents()) {
			List listeners = eventListenerManager.getTimeoutListenersForJob(job.getSandbox(), jec.getJobFile());
			job.setEventListeners(listeners);
			
			if (listeners.size() > 0) {
				final long start = job.getRunRecord().getStartTime().getTime();
				graphTimeoutManager.addJobTimeoutTriggers(job, listeners, start);
			}
		}
	}
	
	@Override
	public void handleFailure(IRuntimeEnvironment environment, final Throwable releaseMark) {
		// Records the failure under the job's monitor, logs it, and then releases the environment.
		// A null environment is only logged and never released.
		final TransformationJob job = (TransformationJob) environment;
		RunRecord temp = null;
		RunRecord original = null;
		
		if (job != null) {
			synchronized (job) {
				job.setLastError(releaseMark);
				GraphExecutionCommand jec = job.getGraphExecutionCommand();
				temp = job.getRunRecord();
				if (temp != null) {	
					try {					
						// The update works on a copy, so the job's record is replaced only after
						// the whole update succeeds; if any step throws, the job keeps its
						// previous record and the error is only logged.
						original = temp.createCopy();
						// Failures that Utils.isCausedException ties to ClosedByInterruptException
						// or InterruptedException are stored as ABORTED, and every other failure
						// as ERROR.
						Result resultOk = Result.ERROR;
						final boolean isCausedCI = Utils.isCausedException(releaseMark, ClosedByInterruptException.class);
						final boolean isCausedIEx = Utils.isCausedException(releaseMark, InterruptedException.class);
						if (isCausedCI || isCausedIEx) {
							resultOk = Result.ABORTED;
						}
						GraphErrorDetail grErrD = GraphErrorDetailFactory.INSTANCE.create(releaseMark, job);
						RunRecord updated = runRecordHelper.updateRunRecord(original, resultOk, grErrD, TrackingFactory.createGraph(job));
						// Persistent runs also write the updated record to the database, and the
						// returned record is the one the job keeps.
						if (jec.isPersistentRunRecord()) {
							updated = runRecordHelper.updateDbRunRecord(updated);
						}
						temp = updated;
						job.setRunRecord(temp);
					} catch (Exception e) {
						logger.error("An error occurred during run record update", e);
					}
					// A start-time snapshot is copied from the current record if none was stored
					// yet; this happens even when the update above failed.
					if (job.getRunRecordStartTime() == null) {
						job.setRunRecordStartTime(temp.createCopy());
					}
				}
			}
		} else {
			logger.error("Empty run record", releaseMark);
		}
				
		logExecutionFailure(releaseMark);
				
		// Release errors are logged and not rethrown, so handleFailure itself does not fail at
		// this point.
		try {
			if (job != null) {
				executionManager.releaseEnvironment(job);
			}
		} catch (Exception e) {
			logger.error("An error occurred during execution environment release", e);
		}

	};
	
	/**
	 * Decides if given job should be run on worker JVM.
	 * @param environment runtime environment of the job
	 * @return TRUE if job should be executed on worker JVM
	 */
	public boolean isWorkerExecution(IRuntimeEnvironment environment)  {
		// Rules apply in priority order: embedded runtime, disabled workers, the subjob or
		// parent-JVM constraint, the command's explicit flag, a forced graph, the configured
		// property, and finally a default of true. For example, a subjob whose parent runs locally
		// stays off the worker even if its command requests one.
		if (configuration.getBooleanProperty("runtime.embedded.enabled")) {
			return false;
		}
		
		if (!workerManager.isWorkerEnabled()) {
			return false;
		}
		
		// For a subjob or forced job that has no parent run id, isParentRunOnWorker throws
		// CloverServerException instead of answering.
		if ((environment.getJobType().isSubJob() || isForceParentJvm2(environment)) && !isParentRunOnWorker(environment.getRunRecord())) {
			// subjobs and jobs forced to the parent JVM go to a worker only if their parent runs on a worker
			return false;
		}
		
		if (environment instanceof TransformationJob) {
			GraphExecutionCommand command = ((TransformationJob) environment).getGraphExecutionCommand();
			// A non-null flag on the command overrides all later rules, including the forced-graph
			// check.
			Boolean gce = command.getWorkerExecution();
			if (gce != null) {
				return gce; 
			}
		}
		
		// if Debug DataViewer is needed
		if (environment instanceof TransformationJob && !isViewDataCommand((environment.getJobExecutionCommand()))) {
			GraphExecutionCommand jobExecutionCommandTemp = ((TransformationJob) environment).getGraphExecutionCommand();
			if (jobExecutionCommandTemp.getForcedGraph() != null) {
				return false;
			}
		}
	
		// A null configured value falls through to the default of true.
		Boolean temp = (Boolean) graphConfigManager.getPropertyValue(PropertyKey.worker_execution, environment).getValue();
		if (temp != null) {
			return temp;
		}
		
		return true;
	}

	
	/**
	 * Assumes a TransformationJob; any other environment type fails the cast.
	 */
	protected static boolean isForceParentJvm2(IRuntimeEnvironment environment) {
		return ((TransformationJob)environment).getGraphRuntimeContext().isForceParentJvm();
	}
	
	protected boolean isParentRunOnWorker(final RunRecord runRecord) {
		// A missing parent id is treated as an error, not as local execution.
		Long parentRunId = runRecord.getParentRunId();
		if (parentRunId == null) {
			throw new CloverServerException("Parent job of execution " + runRecord.getId() + " could not be found.");
		}
		
		// The parent record is looked up locally first; if it belongs to another cluster node, a
		// fresh copy is fetched from that node.
		RunRecord parentRunRecord = executionManager.tryToFindRunRecord(parentRunId);
		if (!parentRunRecord.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
			parentRunRecord = clusterProxy.getRunRecordForRunningGraph(parentRunRecord.getNodeId(), parentRunId);
		}
		
		// recurse to the root of job execution tree, because there may be deeper nested job executions
		if (parentRunRecord.getExecutionType() == RunRecord.ExecutionType.MASTER) {
			return isParentRunOnWorker(parentRunRecord);
		}

		return parentRunRecord.isRunOnWorker();
	}

	private void clearObsoleteTempFilesIfEnabled(IRuntimeEnvironment environment) {
		final TransformationJob job = (TransformationJob) environment;
		GraphExecutionCommand jec = job.getGraphExecutionCommand();

		// The command's own setting wins. When it is null, the configured value is read and stored
		// back on the command, so later calls reuse it without a further lookup.
		Boolean clean = jec.getClearObsoleteTempFiles();
		
		if (clean == null) {
			Object value = jobConfigManager
					.getPropertyValue(PropertyKey.delete_obsolete_temp_files, environment)
					.getValue();
			clean = (Boolean) value;
			jec.setClearObsoleteTempFiles(clean);
		}
		
		// Only Boolean.TRUE triggers cleanup, so a null configured value means no cleanup.
		if (Boolean.TRUE.equals(clean)) {
			executionHelper.clearObsoleteTempFiles(job.getRunRecord());
		}
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
}
