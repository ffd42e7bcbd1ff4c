/*
 * Runs the master of a parallel job. executeGraph records the input dictionary and parameters on
 * the master's run record, then startWorkers builds one PARTITION_WORKER command per worker plan
 * and hands each to a pooled starter task, spreading workers without a fixed node over the load
 * balancer's nodes round-robin. Each starter registers its worker run or its error on the master
 * environment and notifies it, while the master waits on that same monitor until
 * allWorkersRegistered holds, and kills the master and all workers if its run record is then in
 * ERROR. Two semaphores let startWorkers wait for every starter and let a watch task kill
 * everything if an abort arrives during startup.
 */
package com.tordarel.server.job.parallel;

import com.tordarel.server.commons.concurrent.JobReleaseTask;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.authority.GraphRunHandle;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.ExecutionFailureException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.execution.AbstractJobLifeCycle;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.PropertiesFilter;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.util.ExceptionUtils;

/**
 * Life-cycle strategy for master jobs. Starts worker jobs and waits for them to start.
 */
public class ParallelMasterStrategy extends AbstractJobLifeCycle {
	
	private static final Logger jobLogger = JobManager.JOB_LOGGER;
	
	/**
	 * These two properties are added to each worker command; worker IDs run from 1 up to the
	 * number of worker plans.
	 */
	public static final String WORKER_COUNT_PROPERTY = "WORKER_COUNT";
	public static final String WORKER_ID_PROPERTY = "WORKER_ID";
	
	@Override
	public boolean isApplicableForRequest(JobExecutionCommand jobExecutionCommand) {
		return RunRecord.ExecutionType.MASTER == jobExecutionCommand.getExecutionType();
	}

	@Override
	public IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment runtimeEnvironment) throws Exception {
		return runtimeEnvironment;
	}

	@Override
	public IRuntimeEnvironment recreateRuntimeEnvironment(IRuntimeEnvironment runtimeEnvironment) {
		// Drops the graph from TransformationJob environments; any other environment is returned
		// unchanged.
		if (runtimeEnvironment instanceof TransformationJob) {
			((TransformationJob)runtimeEnvironment).setGraph(null);
		}
		return runtimeEnvironment;
	}

	@Override
	public void preExecutePreparation(IRuntimeEnvironment runtimeEnvironment) {
		super.preExecutePreparation(runtimeEnvironment);
		jobLogger.info("Parallel job detected");
	}

	@Override
	public void preExecuteModifyJobDefinition(IRuntimeEnvironment runtimeEnvironment) throws Exception {}

	@Override
	protected Response<RunRecord> executeGraph(IRuntimeEnvironment runtimeEnvironmentGen) throws Exception {
		TransformationJob runtimeEnvironment = (TransformationJob) runtimeEnvironmentGen; 
		
		// A release mark or abort flag stops the start before any input is recorded on the run
		// record.
		if (runtimeEnvironment.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.ENV_RELEASE) || runtimeEnvironment.isAbortRequestFlag()) {
			throw new ExecutionFailureException("Job start has been aborted", null, runtimeEnvironmentGen.getRunRecord().getId());
		}
		
		if (!configuration.getBooleanProperty("runtime.embedded.enabled") && !runtimeEnvironment.getJobExecutionCommand().isHiddenExecution()) {
			logStartingJob(runtimeEnvironment, "[master job]");
		}
    	
    	jobLogger.info("Starting parallel execution master on node '{}' with run ID #{}", clusterInfoGatherer.getNodeId(), runtimeEnvironment.getRuntimeContext().getRunId());

    	RunRecord runRecord = runtimeEnvironment.getRunRecord();
		//resolve the correct values for paramsIn
    	DictionaryValuesContainer dictionaryContainer = runtimeEnvironment.getGraphExecutionCommand().getDictionaryValues();
    	if (dictionaryContainer != null) {
    		runtimeEnvironment.getRunRecord().setDictionaryIn(dictionaryContainer.duplicate());
    	}
    	Map<String, com.tordarel.server.persistent.JobParameter> parametersIn = RunRecordManager.createJobParametersMap(runtimeEnvironment.getRuntimeContext().getAdditionalProperties(),
    			runtimeEnvironment.getGraph().getGraphParameters());
    	parametersIn = PropertiesFilter.filterJobParameters(parametersIn); //filter those parameters that should not be visible on UI    	   	
    	runtimeEnvironment.getRunRecord().setParametersIn(parametersIn);
    	
    	runtimeEnvironment.setRunRecordStartTime(runtimeEnvironment.getRunRecord().createCopy()); //remember the start time for later use
    	
		
    	Response<RunRecord> finalResponse = new Response<RunRecord>();
		
		// Even if startWorkers throws, the finally block still waits for registrations and may
		// kill workers, but the exception then propagates, so finalResponse is returned only on
		// success.
		try {
			startWorkers(runtimeEnvironment);
    	} finally {
			synchronized (runtimeEnvironment) {
				while (!runtimeEnvironment.allWorkersRegistered()) {
					jobLogger.trace("Master {} waiting for workers ... ", runtimeEnvironment.getRunRecord().getId());
					// wait(1000) releases the monitor so starter tasks can register, and the
					// timeout rechecks each second even if a notifyAll came before the wait.
					runtimeEnvironment.wait(1000);
				}
				
				if (runtimeEnvironment.getRunRecord().getStatus() == Result.ERROR) { //cancel the job only when it is in error state
		    		//there was an error while starting workers -- kill all running workers
					Response noStartResponse = masterWatchdogManager.killMasterAndAllWorkers(runtimeEnvironment, true, false);

	    			// The failure message carries the run record's error message and exception,
	    			// followed by the messages from the kill response.
	    			Message noStartMsg = Message.createKeyMsg(Response.MessageType.error, "MSG_GRAPH_EXECUTION_START_FAILED").addParam(runRecord.getId()).addParam(runtimeEnvironment.getRunRecordStartTime().getStartTime());
					noStartMsg.setExceptionMessage(runtimeEnvironment.getRunRecord().getErrMessage());
					noStartMsg.setExceptionStackTrace(runtimeEnvironment.getRunRecord().getErrException());
					finalResponse.addMessage(noStartMsg);
					finalResponse.addMessages(noStartResponse);
		    		
		    	}
			}
			
			// The start message is added only when the response type is still ok.
			if (Response.ResponseType.ok == finalResponse.getType()) {
	    		//inform of start of job
		    	Message message = Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_EXECUTED").addParam(runRecord.getId()).addParam(runtimeEnvironment.getRunRecordStartTime().getStartTime());
		    	finalResponse.addMessage(message);
		    }
		
			finalResponse.setBean(runRecord);
		}
	
		return finalResponse;
	}
	
	@Override
    public void executionStarted(IRuntimeEnvironment runtimeEnvironment) {
    	super.executionStarted(runtimeEnvironment);
    	
    	TransformationJob runtimeEnv = (TransformationJob) runtimeEnvironment;
    	GraphExecutionCommand graphCommand = runtimeEnv.getGraphExecutionCommand();
    	
    	synchronized (runtimeEnv) {
    		RunRecord runRecord = runtimeEnv.getRunRecord();

        	// A run that has already stopped keeps its status; holding the environment's monitor
        	// keeps this check and update in step with the registrations made under the same lock.
        	if (!runRecord.getStatus().isStop()) {
        		runRecord.setStatus(Result.RUNNING);
        		if (graphCommand.isPersistentRunRecord())
        			runtimeEnv.setRunRecord(runRecordHelper.updateDbRunRecord(runRecord));
        	}
    	}
	}
	
	private void startWorkers(final TransformationJob masterRuntimeEnv) {
		GraphExecutionCommand oldGraphCommand = masterRuntimeEnv.getGraphExecutionCommand();
		TransformationPlan2 executionPlan = masterRuntimeEnv.getTransformationPlan();
		long masterRunId = masterRuntimeEnv.getRunRecord().getId();
		String masterNodeId = masterRuntimeEnv.getRunRecord().getNodeId();
		
		// An empty plan fails before any worker is started.
		if (executionPlan.getWorkerPlans().isEmpty()) {
			throw new CloverServerException("No workers in execution plan: " + executionPlan);
		}

		//round-robin node list

		List<String> idNodes = clusterJobLoadBalancer.selectNodes();
		// nodesPos wraps to 0 past the end; with nodes [A, B] and three unpinned workers, they get
		// A, B, A.
		int nodesPos = 0;

		// Starts with no permits; each starter task releases exactly one, so acquiring
		// expectedWorkerCount permits waits until every submitted starter has finished, whether or
		// not it succeeded.
		final Semaphore workersMutex = new Semaphore(0);
		
		//released by each worker starter; the watch task waits for all of them before checking for abort
		final Semaphore startersMutex = new Semaphore(0);
		// Counts submitted starter tasks, and is read by the watch task and by the wait at the end
		// of startWorkers.
		final AtomicInteger expectedWorkerCount = new AtomicInteger();
		
		// Starter tasks synchronize on the same monitor to record results, so they block until all
		// workers have been submitted and the count is set.
		synchronized (masterRuntimeEnv) {
			if (masterRuntimeEnv.isAbortRequestFlag()) {
				throw new CloverServerException("Master job start has been aborted");
			}
			
			//reset events
			masterRuntimeEnv.initChildrenEventCollector(serverEventNotificator);
		
			int startFrom = 1;
			// Worker IDs start at 1 and grow by one per worker plan.
			int id = startFrom;
			for (WorkerPlan workerPlan : executionPlan.getWorkerPlans().values()) {
				final int workerId = id++;

				GraphExecutionCommand graphExecutionCommand = oldGraphCommand.createCopy();
				//the commands for starting partition jobs must have unique (=blank) ID
				graphExecutionCommand.setCommandId(null);
				graphExecutionCommand.setJobEventListeners(null); //event listeners of the original command are not passed to workers
				graphExecutionCommand.setDelegated(true);
				graphExecutionCommand.setSkipCheckConfig(true);
				graphExecutionCommand.setExecutionType(RunRecord.ExecutionType.PARTITION_WORKER);
				graphExecutionCommand.setParentRunId(masterRunId);
				graphExecutionCommand.setRunId(null);
				
				Long rootRunId = oldGraphCommand.getRootRunId();
				// The root run ID is inherited from the master's command, or else the master's own
				// run ID becomes the root.
				graphExecutionCommand.setRootRunId((rootRunId != null) ? rootRunId.longValue() : masterRunId);
				
				graphExecutionCommand.setWorkerPlan(workerPlan);
			
				// Set worker parameters
				Properties additionalProperties = new Properties();
				additionalProperties.put(WORKER_ID_PROPERTY, Integer.toString(workerId));
				additionalProperties.put(WORKER_COUNT_PROPERTY, Integer.toString(executionPlan.getWorkerPlans().size()));
				graphExecutionCommand.addProperties(additionalProperties);
				
				workerPlan.setMasterWatchdogNodeId(masterNodeId);
				
				//round-robin node selection
				String nodeId = null;
				// A pinned node becomes the required node, so delegation will not fall back
				// elsewhere; an unpinned worker only gets a suggested node, which delegation may
				// replace if that node cannot be reached.
				if (workerPlan.getNodeId() != null) {
					nodeId = workerPlan.getNodeId();
					graphExecutionCommand.setNodeIdRequired(workerPlan.getNodeId());
					graphExecutionCommand.setNodeIdSuggested(null);
					jobLogger.debug("Worker node ID predefined: {}", workerPlan.getNodeId());
				} else {
					if (idNodes.isEmpty()) {
						// Before failing, the expected count is set to the workers already
						// submitted, so the master's wait in executeGraph covers only those.
						masterRuntimeEnv.setExpectedWorkerCount(expectedWorkerCount.get());
						throw new IllegalStateException("Cannot get node ID");
					}
					if (nodesPos >= idNodes.size()) {
						nodesPos = 0;
					}
					nodeId = idNodes.get(nodesPos++);
					graphExecutionCommand.setNodeIdRequired(null);
					graphExecutionCommand.setNodeIdSuggested(nodeId);
					jobLogger.debug("Worker nodeID suggested: {}", nodeId);
				}
				
				final String finalNodeId = nodeId;
				final WorkerPlan finalWorkerPlan = workerPlan;
				final GraphExecutionCommand finalGraphCommand = graphExecutionCommand;
				
				jobLogger.info("Starting parallel worker on node '{}' ({} of {})", finalNodeId, workerId, executionPlan.getWorkerPlans().size());
				jobExecutorTask(masterRuntimeEnv, masterRunId, workerId, finalGraphCommand, finalWorkerPlan, finalNodeId, workersMutex, startersMutex);
				// The count is raised after submission; a starter that finishes first is harmless,
				// because semaphore permits accumulate.
				expectedWorkerCount.incrementAndGet();
			}
			masterRuntimeEnv.setExpectedWorkerCount(expectedWorkerCount.get());
			
			// Once all starters have released their permits, the watch task kills the master and
			// workers if an abort was requested meanwhile, which covers workers started after the
			// abort check above.
			threadPool.execute(new JobReleaseTask("StartersWatch_" + masterRunId, masterRunId, new Runnable() {
				
				@Override
				public void run() {
					try {
						startersMutex.acquire(expectedWorkerCount.get());
					} catch (InterruptedException e) {
						jobLogger.warn("Interrupted while awaiting worker jobs startup", e);
					}
					
					if (masterRuntimeEnv.isAbortRequestFlag()) {
						//stop all running workers
						masterWatchdogManager.killMasterAndAllWorkers(masterRuntimeEnv, false, false);
					}
				}
			}));
		}

		
		try {
			// Blocks until every starter has finished; an interrupt is turned into a
			// CloverServerException.
			workersMutex.acquire(expectedWorkerCount.get());
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting worker jobs startup", e);
		}
	}

	private void jobExecutorTask(final TransformationJob masterRuntimeEnv, final long masterRunId, final int workerId, final GraphExecutionCommand graphExecutionCommand, final WorkerPlan workerPlan, final String nodeId, final Semaphore workersMutex, final Semaphore startersMutex) {
		threadPool.execute(new JobReleaseTask("WorkerStarter_" + masterRunId + "_" + workerId, masterRunId, new Runnable() {

			@Override
			public void run() {
								
				RunRecord rr = null;
				try {
					try {
						if (masterRuntimeEnv.isAbortRequestFlag()) {
							// Throwing here sends the worker through the error path below, so the
							// master still learns about it.
							throw new CloverServerException("Worker job start has been aborted");
						}
						
						Response<RunRecord> rresp = jobExecutor.executeJobAsync(masterRuntimeEnv.getUser(), graphExecutionCommand);
						rr = rresp.getBean();
					} catch (Throwable t) {
						//record the failed worker so that the master does not wait for it
						synchronized (masterRuntimeEnv) {
							// The error is recorded and waiters are woken before rethrowing, so
							// the outer handlers can log the failure and report it to the
							// watchdog.
							masterRuntimeEnv.addWorkerError(workerPlan, t);
							masterRuntimeEnv.notifyAll();
						}
						throw t;
					} finally {
						// A worker run is registered only when a run record came back.
						if (rr != null) {
							GraphRunHandle run = new GraphRunHandle(rr.getId(), rr.getNodeId(), workerPlan);
							synchronized (masterRuntimeEnv) {
								masterRuntimeEnv.registerRun(rr, false);
								masterRuntimeEnv.registerWorker(rr.getId(), run);
								masterRuntimeEnv.notifyAll();
							}
						}
					}
				} catch (NodeUnavailableException e) {
					jobLogger.warn("Could not start worker job", e);
					// Run ID 0 is reported because no worker run exists; the unreachable node is
					// also removed from the cluster information.
					masterWatchdogManager.workerError(masterRuntimeEnv, nodeId, 0L, e.getMessage(), Utils.stackTraceToString(e), null, null);
					// Removes the node the worker was sent to, whether pinned or picked
					// round-robin.
					clusterInfoGatherer.removeUnavailableNode(nodeId);
				} catch (ClusterException e) {
					jobLogger.warn("Could not start worker job", e);
					masterWatchdogManager.workerError(masterRuntimeEnv, nodeId, 0L, e.getMessage(), Utils.stackTraceToString(e), null, null);
				} catch (Throwable t) {
					jobLogger.warn("Could not start worker job", t);
					masterWatchdogManager.workerError(masterRuntimeEnv, nodeId, 0L, ExceptionUtils.getMessage(null, t), Utils.stackTraceToString(t), null, null);
				} finally {
					// Each task releases both semaphores exactly once whatever the outcome, so
					// neither startWorkers nor the watch task waits forever on a failed start.
					workersMutex.release();
					startersMutex.release();
				}
			}
		}));
	}

	/**
	 * Additionally checks whether any node is available for execution.
	 */
	@Override
	public void checkExecutionPossible(User user, JobExecutionCommand jobExecutionCommand) throws Exception {
		super.checkExecutionPossible(user, jobExecutionCommand);
		
		// Needs at least one node at check time; startWorkers checks again for unpinned workers.
		if (clusterJobLoadBalancer.selectNodes().isEmpty()) {
			throw new CloverServerException("Cannot choose node for execution.");
		}
	}

	@Override
	public boolean isJobQueueSupported() {
		// Master jobs bypass the job queue.
		return false;
	}
	
	@Override
	public boolean isWorkerExecution(IRuntimeEnvironment runtimeEnvironment) {
		// A master run never counts as a worker execution.
		return false;
	}

}
