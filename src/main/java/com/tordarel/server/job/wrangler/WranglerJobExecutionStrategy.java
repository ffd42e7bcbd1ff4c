/*
 * Drives a wrangler job through the job starter lifecycle. It accepts only WRANGLER_JOB commands,
 * builds a WranglerRuntimeEnvironment, checks that execution is allowed, and creates the run
 * record and job logger. It then has the wrangler service load and convert the job into a
 * generated graph, which it copies to an archive path built from the run ID. Execution starts that
 * graph as a separate, non-queueable ETL_GRAPH child job whose parent and root run IDs point back
 * at this run, while the wrangler record moves from READY to RUNNING. The environment is locked
 * whenever the run record, or the abort flag together with the child start, are read and changed
 * together. Failures mark the record ERROR and release the environment.
 */
package com.tordarel.server.job.wrangler;

import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobStarter;
import com.tordarel.server.job.AbstractRuntimeEnvironment;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.wrangler.WranglerParentJobListener;
import com.tordarel.server.wrangler.WranglerService;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.util.LogUtils;

public class WranglerJobExecutionStrategy extends AbstractJobStarter {

	private static final Logger logger = LogManager.getLogger(WranglerJobExecutionStrategy.class);

	private WranglerService wranglerManager;
	private WorkerManager workerManager;
	/**
	 * Only consulted for the wrangler user check at the end of checkExecutionPossible.
	 */
	private ServerLicenseManager licenseBean;
	private SandboxManager localSandboxManager;

	@Override
	public boolean isApplicableForRequest(JobExecutionCommand command) {
		if (command.getJobType() == JobType.WRANGLER_JOB) {
			return true;
		}
		return false;
	}

	@Override
	public IRuntimeEnvironment createRuntimeEnvironment(User user, JobExecutionCommand command) {
		// The environment keeps executionManager so it can release itself once the child graph
		// reaches a stop status (see updateChildRun).
		WranglerRuntimeEnvironment env = new WranglerRuntimeEnvironment(new RuntimeEnvironmentCore(), executionManager);
		env.setJobExecutionCommand(command);
		env.setUser(user);
		// The sandbox resolved here is later used to locate the generated graph file and to supply
		// the child job's sandbox code.
		env.setSandbox(sandboxManager.getCachedSandboxByCode(command.getSandboxCode()));
		return env;
	}

	@Override
	public IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment env) throws Exception {
		JobExecutionCommand command = env.getJobExecutionCommand();
		
		// Node selection only happens in a cluster when the command does not already require a
		// node. A delegated command was routed here and stays on this node; otherwise the chosen
		// node is only suggested, not required.
		if (clusterInfoGatherer.isClusterEnabled() && command.getNodeIdRequired() == null) {
			if (command.isDelegated()) {
				logger.debug("Job delegated to this node: " + command);
			} else {
				String nodeId = chooseExecutionNode(command);
				logger.debug("Node for job selected: " + nodeId);
				command.setNodeIdSuggested(nodeId);
			}
		}
		
		return env;
	}

	@Override
	public IRuntimeEnvironment recreateRuntimeEnvironment(IRuntimeEnvironment env) {
		// Wrangler runs cannot be rebuilt from an existing environment, so every caller gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST") // it should be WranglerRuntimeEnvironment at this point
	public void createRunRecord(IRuntimeEnvironment env) throws Exception {
		WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
		
		logger.debug("Creating Wrangler RunRecord");
		// The wrangler record is built from the user and the command and then passed through
		// createRunRecordWithId. Only the returned instance is stored on the environment.
		RunRecord newRunRecord = runRecordHelper.createRunRecordWrangler(wranglerEnvironment.getUser(), (WranglerExecutionCommand) wranglerEnvironment.getJobExecutionCommand());
		newRunRecord = runRecordHelper.createRunRecordWithId(wranglerEnvironment.getJobExecutionCommand(), newRunRecord);
		logger.debug("Created Wrangler RunRecord " + newRunRecord.getId());

		wranglerEnvironment.setRunRecord(newRunRecord);
	}

	@Override
	public void prepareJobLogger(IRuntimeEnvironment env) {
		// The appender is kept on the environment so that afterRelease in the release strategy can
		// unbind it by run ID.
		Appender appender = executionHelper.createAndBindJobAppender(env);
		((AbstractRuntimeEnvironment) env).setLogAppender(appender);
		LogUtils.printRuntimeHeader();
	}

	@Override
	public void handleFailure(IRuntimeEnvironment env, Throwable ex) {
		if (env != null) {
			// Uses the same monitor as executionStarted and the child start in executeGraph, so
			// the ERROR update cannot interleave with a RUNNING update.
			synchronized (env) {
				try {
					RunRecord envRR = env.getRunRecord();
					if (envRR != null) {
						// A copy is set to ERROR with the exception and, for persistent runs,
						// written to the database before it replaces the environment's record. If
						// either step throws, the environment keeps its previous record and the
						// error is only logged.
						RunRecord extendedRR = runRecordHelper.updateRunRecord(envRR.createCopy(), Result.ERROR, ex);
						if (env.getJobExecutionCommand().isPersistentRunRecord()) {
							extendedRR = runRecordHelper.updateDbRunRecord(extendedRR);
						}
						env.setRunRecord(extendedRR);
					}
				} catch (Exception e) {
					logger.error("An error occurred during run record update", e);
				}
			}
			
			logExecutionFailure(ex);

			//release the environment
			try {
				// Release is attempted even when the record update failed, and its own errors are
				// only logged.
				executionManager.releaseEnvironment(env);
			} catch (Exception e) {
				logger.error("An error occurred during execution environment release", e);
			}
		} else {
			// Without an environment there is nothing to update or release, so the failure is only
			// logged.
			logger.error("Empty run record", ex);
		}
	}

	@Override
	public void checkExecutionPossible(User user, JobExecutionCommand command) throws Exception {
		super.checkExecutionPossible(user, command);
		
		// An embedded runtime and a disabled worker are each rejected with a CloverServerException
		// before the license check runs.
		if (configuration.getBooleanProperty("runtime.embedded.enabled")) {
			throw new CloverServerException("Wrangler jobs can only be executed on " + BrandingSupport.getServerProductName());
		}
		if (!workerManager.isWorkerEnabled()) {
			throw new CloverServerException("Wrangler jobs cannot be executed without worker");
		}
		licenseBean.checkWranglerUsers();
	}

	@Override
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST") // it should be WranglerRuntimeEnvironment at this point
	public void preQueueCheck(IRuntimeEnvironment env) {
		super.preQueueCheck(env);
		
		WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
		// Has the wrangler service load the execution into the environment before queueing;
		// executeGraph later reads getJob() from this same environment.
		wranglerManager.loadExecution(wranglerEnvironment);
	}

	@Override
	protected void preExecuteCheck(IRuntimeEnvironment env) throws Exception {
		if (env.getJobExecutionCommand().isPersistentRunRecord()) {
			// For persistent runs, the current record is written to the database before the start
			// is logged.
			runRecordHelper.updateDbRunRecord(env.getRunRecord(), false);
		}

		logStartingJob(env, BrandingSupport.getServerProductName());
		LogUtils.printJvmInfo();
	}

	@Override
	protected void preExecutePrepareJobDefinition(IRuntimeEnvironment env) throws Exception {
		try {
			WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
			// Conversion must come before the archive copy, because the copy reads the generated
			// graph path from the environment.
			wranglerManager.convertJobForExecution(wranglerEnvironment);
			
			copyGeneratedGraphToArchive(wranglerEnvironment);
		} catch (Exception ex) {
			// Logged to the job log so the error appears in this run's log, then rethrown so the
			// caller's failure handling still runs.
			JobManager.JOB_LOGGER.error("Failed to prepare job for execution", ex);
			throw ex;
		}
	}

	/**
	 * Copies the generated graph from the sandbox to the archive path built from the run ID.
	 * Nothing happens if no path is set or the file is absent, and an IOException, including
	 * FileAlreadyExistsException when the target exists (no copy options are given), is only
	 * logged as a warning, so archiving does not fail the job.
	 */
	private void copyGeneratedGraphToArchive(WranglerRuntimeEnvironment wranglerEnvironment) {
		String generatedGraphFilePath = wranglerEnvironment.getGeneratedGraphFilePath();
		if (generatedGraphFilePath != null) {
			File localGraphFile = localSandboxManager.getLocalFile(wranglerEnvironment.getSandbox(), generatedGraphFilePath);
			Path webserverPath = Paths.get(runRecordHelper.composeWranglerArchivedGraphPath(wranglerEnvironment.getRunRecord().getId()));
			Path localPath = localGraphFile.toPath();
			if (Files.exists(localPath)) {
				try {
					Files.copy(localPath, webserverPath);
					JobManager.JOB_LOGGER.info("Generated graph copied to archive location");
				} catch (IOException e) {
					logger.warn("Could not copy generated graph to archive location", e);
				}
			}
		}
	}

	@Override
	protected void preExecuteModifyJobDefinition(IRuntimeEnvironment env) throws Exception {
	}

	@Override
	protected Response<RunRecord> executeGraph(IRuntimeEnvironment env) throws Exception {
		WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
		WranglerExecutionCommand wranglerExecutionCommand = wranglerEnvironment.getWranglerExecutionCommand();

		//add Wrangler job info
		Properties p = new Properties();
		// The wrangler job ID is attached to the run record as an input parameter named
		// WRANGLER_JOB_ID.
		p.put("WRANGLER_JOB_ID", wranglerEnvironment.getJob().getId());
		Map<String, com.tordarel.server.persistent.JobParameter> jobParameters = RunRecordManager.createJobParametersMap(p, null);
		env.getRunRecord().setParametersIn(jobParameters);
		
		boolean startPersistent = wranglerExecutionCommand.isPersistentRunRecord();
		
		WranglerParentJobListener listener = new WranglerParentJobListener(wranglerEnvironment);
		// The child runs the generated graph from this run's sandbox on this node, with a listener
		// bound to this environment, and is persistent when the wrangler command is.
		GraphExecutionCommand command = new GraphExecutionCommand("Wrangler job", clusterInfoGatherer.getNodeId(),
				wranglerEnvironment.getSandbox().getCode(), wranglerEnvironment.getGeneratedGraphFilePath(),
				null, listener, startPersistent, null, null, null);
		
		command.setHiddenExecution(wranglerExecutionCommand.isHiddenExecution());
		// The child cannot be queued and runs as a plain ETL_GRAPH; it is hidden whenever the
		// wrangler run is hidden.
		command.setQueueable(false);
		command.setJobType(JobType.ETL_GRAPH);
		command.setExecutionLabel("Generated graph of job " + wranglerEnvironment.getJob().getId());
		
		// The parent is always this run, and the root is this run's root when it has one,
		// otherwise this run. For example, run 42 with no root gives root 42 and parent 42, while
		// run 42 with root 7 gives root 7 and parent 42.
		Long rootRunId = wranglerEnvironment.getRunRecord().getId();
		Long parentRunId = rootRunId;
		rootRunId = wranglerEnvironment.getRunRecord().getRootRunId();
		if (rootRunId == null) {
			rootRunId = parentRunId;
		}
		command.setRootRunId(rootRunId);
		command.setParentRunId(parentRunId);

		RunRecord childRunRecord = null;

		//make executeJobAsync + setChildRunRecordSnapshot mutually exclusive with the abort request flag
		synchronized (wranglerEnvironment) {
			// The child is only started while no abort is flagged. The collector is registered
			// before the start so the child's events reach this environment, and the stored
			// snapshot is how the killer and release strategy find the child.
			if (!wranglerEnvironment.isAbortRequestFlag()) {
				// start listening to children events!
				wranglerEnvironment.initChildrenEventCollector(serverEventNotificator);

				JobManager.JOB_LOGGER.info("Going to start generated .sgrf child job");
				
				Response<RunRecord> childJobResponse = jobExecutor.executeJobAsync(wranglerEnvironment.getUser(), command);
				childRunRecord = childJobResponse.getBean();

				wranglerEnvironment.setChildRunRecordSnapshot(childRunRecord);
			}
		}

		// The response carries the wrangler run's own record, not the child's, and is returned as
		// soon as the asynchronous start call comes back.
		Response<RunRecord> response = new Response<>();
		response.setBean(wranglerEnvironment.getRunRecord());
		if (childRunRecord != null) {
			JobManager.JOB_LOGGER.info("Child job started, runId: {}, status:{}", childRunRecord.getId(), childRunRecord.getStatus());
		} else {
			JobManager.JOB_LOGGER.info("Child job start prevented because job has been aborted while starting");
		}
		return response;
	}

	@Override
	public void preExecutePreparation(IRuntimeEnvironment env) {
		super.preExecutePreparation(env);
		
		if (env.getRunRecord() != null) {
			// Registers the run ID as a starting job with the local execution manager.
			localExecutionManager.addStartingJob(env.getRunRecord().getId());
		}

		// The run begins at READY; executionStarted moves it to RUNNING.
		env.getRunRecord().setStatus(Result.READY);
	}

	@Override
	public void executionStarted(IRuntimeEnvironment env) {
		super.executionStarted(env);
		
		// The lock keeps a concurrent failure or abort that already set a stop status from being
		// overwritten with RUNNING. For persistent runs, the record returned from the database
		// update replaces the one on the environment.
		synchronized (env) {
			RunRecord envRR = env.getRunRecord();
			if (!envRR.getStatus().isStop()) { //it may be ABORTED now
				envRR.setStatus(Result.RUNNING);
				
				if (env.getJobExecutionCommand().isPersistentRunRecord()) {
					env.setRunRecord(runRecordHelper.updateDbRunRecord(envRR));
				}
			} 
		}
	}

	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	/**
	 * Only used to resolve the generated graph file in the sandbox for archiving.
	 */
	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}

}
