/*
 * Decides where a graph job runs and then starts it, either on a worker or in this process.
 * analyzeRequest loads the graph unless one is forced, builds or reuses a transformation plan, and
 * sets the node id and execution type. executeGraph refuses jobs that are released or flagged for
 * abort, then hands off to runOnWorker or runLocally. Both paths record dictionary values,
 * filtered parameters and a start-time copy on the run record, call the command's execution
 * visitor and the prepareResponse hook, and then start execution. The returned response wraps the
 * live run record.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ExecutionFailureException;
import com.tordarel.server.facade.api.misc.IExecutionVisitor;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecord.ExecutionType;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.utils.PropertiesFilter;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Map;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.EngineInitializer;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.util.LogUtils;

@SuppressWarnings("deprecation")
public class GraphJobRunner extends AbstractJobLifeCycle {

	/**
	 * Accepts every GraphExecutionCommand and rejects everything else; the cluster check below
	 * only writes a debug message and never changes the result.
	 */
	@Override
	public boolean isApplicableForRequest(JobExecutionCommand command) {
		if (!(command instanceof GraphExecutionCommand)) {
			return false;
		}

		if (clusterInfoGatherer.isClusterEnabled()
				&& command.getExecutionType() == ExecutionType.UNKNOWN
				&& command.getNodeIdRequired() == null && logger.isDebugEnabled()) {
			logger.debug("Cluster enabled, node and exec type are unknown. Request will be analyzed before processing");
		}

		return true;
	}

	@Override
	public IRuntimeEnvironment analyzeRequest(IRuntimeEnvironment env) throws Exception {
		// The environment must be a TransformationJob; any other implementation fails this cast
		// with a ClassCastException.
		final TransformationJob job = (TransformationJob) env;
		final JobExecutionCommand jobExecutionCommand = job.getJobExecutionCommand();
        
		if (isViewDataCommand(jobExecutionCommand)) {
			// view data job is not analyzed,
			// it will be processed directly on the current node, regardless of the node id assigned
			return job; 
		}

		final GraphExecutionCommand graphExecutionCommand = job.getGraphExecutionCommand();
		final String nodeId = clusterInfoGatherer.getNodeId();
		TransformationGraph graph;
		
		// If we already have a graph forced in the job, we don't need to load it.
		if (graphExecutionCommand.getForcedGraph() == null) {
			graph = transformationGraphManager.loadExecutionGraph(job, this);
		} else {
			graph = graphExecutionCommand.getForcedGraph();
		}

		logger.debug("Analyzing transformation and creating transformation plan...");         
		// A plan already on the command is reused, so it is not rebuilt. A newly built plan is
		// stored on both the job and the command so that later stages read the same plan.
		TransformationPlan2 transformationPlan =  graphExecutionCommand.getTransformationPlan();
		if (transformationPlan == null) {
			transformationPlan = transformationAnalyser.createPlan(graph);
			job.setTransformationPlan(transformationPlan);
			graphExecutionCommand.setTransformationPlan(transformationPlan);
		}		
		
		if (!clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.isPartitioningEnabled()) {
			// in single mode, we execute the command on the actual server
			jobExecutionCommand.setNodeIdRequired(nodeId);
			// An execution type already set on the command is kept; only UNKNOWN becomes
			// STANDALONE.
			if(graphExecutionCommand.getExecutionType()==ExecutionType.UNKNOWN) {
				job.setExecutionType(ExecutionType.STANDALONE);
			}
			return job;
		}

		// if the job already has a node id assigned, it is not analyzed
		if (graphExecutionCommand.getNodeIdRequired() == null) {
			// Order of precedence: a node-dependent plan pins a required node; a delegated command
			// is left as it is; otherwise the chosen node is only set as suggested, not required.
			if (transformationPlan.isNodeDependent()) {
				// node dependent job
				String dependentNodeId = transformationPlan.getRequiredNodeId();
				if (logger.isDebugEnabled()) {
					logger.debug("Node dependent job: " + dependentNodeId);
				}
				graphExecutionCommand.setNodeIdRequired(dependentNodeId);
			} else if (graphExecutionCommand.isDelegated()) {
				// job delegated to this node
				if (logger.isDebugEnabled()) {
					logger.debug("Job delegated to this node: " + graphExecutionCommand);
				}
			} else {
				String selectedNodeId = chooseExecutionNode(graphExecutionCommand);
				if (logger.isDebugEnabled()) {
					logger.debug("Node for job selected: " + selectedNodeId);
				}
				graphExecutionCommand.setNodeIdSuggested(selectedNodeId);
			}
		}
		
		// distributed job is executed as master
		if(transformationPlan.isDistributed()) {
			// Only plain graph job types may be distributed; any other type throws before the
			// execution type or the run record is changed.
			if(!graphExecutionCommand.getJobType().isGraph()) {
                throw new CloverServerException("Invalid job allocation. Only regular ETL graphs can be distributed.");				
			}
			job.setExecutionType(ExecutionType.MASTER);
			job.getRunRecord().setHasChildren(true);
			return job;
		}
		
		// Reached in cluster or partitioning mode when the plan is not distributed; as in single
		// mode, only an UNKNOWN type is replaced.
		if(graphExecutionCommand.getExecutionType()==ExecutionType.UNKNOWN) {
			job.setExecutionType(ExecutionType.STANDALONE);
		}
		return job;
	}

	@Override
	public void preQueueCheck(IRuntimeEnvironment env) {
		super.preQueueCheck(env);
		// Subjobs get an extra check after the superclass check; other job types rely on the
		// superclass check alone.
		if(env.getJobType().isSubJob()) {
			// check if can execute subgraph
			li.checkCanExecuteSubgraph();
		}
	}

	@Override
	public void preExecuteModifyJobDefinition(IRuntimeEnvironment env) throws Exception {
		// not needed	
	}

	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	@Override
	protected Response<RunRecord> executeGraph(IRuntimeEnvironment env) throws Exception {
		//Start transformation 
		final TransformationJob job = (TransformationJob) env;
		// check if job has been aborted
		if(job.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.ENV_RELEASE) || 
		   job.isAbortRequestFlag()) {
			throw new ExecutionFailureException("Job start has been aborted", null, env.getRunRecord().getId());
		}		
		
		if (isWorkerExecution(env)) {
			// run on worker
			runOnWorker(env);
		} else {
			// run locally
			runLocally(env);
		}

		// Built only after dispatch, so the bean is the live run record with the worker or local
		// settings already applied.
		Response<RunRecord> response = new Response<RunRecord>();
		response.setBean(job.getRunRecord());
		return response;
	}

	/**
	 * Steps run in this order: flag the record as worker-run, call preExecution, copy dictionary
	 * values, store parameters, snapshot the start time, pick a worker, attach CTL debugging,
	 * prepare the response, log, and finally send the command.
	 */
	protected void runOnWorker(IRuntimeEnvironment env) throws Exception {
		final TransformationJob job = (TransformationJob) env;
		// graph is going to be executed on worker
		job.getRunRecord().setRunOnWorker(true);
        
        // pre-execution callback
		runPreExecutionVisitor(job);
        
		// prepare dictionary values for worker:
		DictionaryValuesContainer dictionaryValues = job.getGraphExecutionCommand()
				.getDictionaryValues();
		// With no dictionary values this step is skipped and the run record gets no input
		// dictionary. The loop casts every value to Serializable, which is why
		// removeNonSerializable runs first.
		if (dictionaryValues != null) {
			dictionaryValues.removeNonSerializable();
			// put the dictionary values to the runtime context
			for (Map.Entry<String, Object> entry : dictionaryValues.getContent()
					.entrySet()) {
				job.getGraphRuntimeContext().getDictionaryContent()
						.setValue(entry.getKey(), (Serializable) entry.getValue());
			}
			job.getRunRecord().setDictionaryIn(dictionaryValues);
		}

		// store job parameters into the run record
		Map<String, com.tordarel.server.persistent.JobParameter> parameters = PropertiesFilter.filterJobParameters(
                RunRecordManager.createJobParametersMap(job.getRuntimeContext().getAdditionalProperties(), job.getGraph().getGraphParameters()));
		job.getRunRecord().setParametersIn(parameters);

		// A copy is stored, so later changes to the live run record do not alter the recorded
		// start state.
		job.setRunRecordStartTime(job.getRunRecord().createCopy());

		WorkerOperations workerOperations;
		
		// Worker choice: a subjob, or a run whose parent ran on a worker, reuses the parent's
		// worker (null when the parent is not running locally); a run with a parent otherwise uses
		// the local worker; everything else is left null and falls through to the remote worker
		// below.
		if (job.getJobType().isSubJob() || isParentRunOnWorker(job.getRunRecord()) ) {
			workerOperations = findParentWorker(job);
		} else if(hasParentRun(job)) {
            workerOperations = workerManager.getLocalWorkerApi();
		} else {
			workerOperations = null;
		}
		
		// check if the parent worker is still available
		if (workerOperations != null && !workerOperations.acceptCommand(job.getGraphExecutionCommand())) {
			throw new WorkerShutdownException(
					"No worker is available for execution");
		} else if (workerOperations == null) {
			workerOperations = workerManager.getRemoteWorkerApi();
		}
		
		job.setWorkerState(workerOperations);

		// The CTL debug manager is attached only when both JMX and CTL debugging are enabled in
		// the runtime context.
		if (job.getRuntimeContext().useJMX() && job.getRuntimeContext().isCtlDebug()) {
			job.getWorkerState().attachCtlDebugManager(ctlDebugManager);
		}

		prepareResponse(job);
		
		// log information about starting
		if (!configuration.getBooleanProperty("runtime.embedded.enabled") &&
		     !job.getJobExecutionCommand().isHiddenExecution()) {
			logStartingJob(job, workerOperations.getName());
		}
		
		MiniGraphOptions miniGraphOptions = job.getGraphExecutionCommand().getMiniGraphOptions();
		// For a partition-worker subjob whose parent is running locally, the parent's own parent
		// run id is passed to the worker as WORKER_GRAND_PARENT_RUN_ID; if the parent is not
		// found, the property is not added.
		if (job.getJobType().isSubJob() && job.getExecutionType() == ExecutionType.PARTITION_WORKER) {
			IRuntimeEnvironment parentEnv = localExecutionManager.getRunningLocalJobsUnmodifiable().get(job.getRunRecord().getParentRunId());
			if (parentEnv != null) {
				job.getGraphRuntimeContext().addAdditionalProperty("WORKER_GRAND_PARENT_RUN_ID", Long.toString(parentEnv.getRunRecord().getParentRunId().longValue()));
			}
		}
		workerOperations.executeCommand(job.getGraphRuntimeContext(), job.getGraphExecutionCommand(), miniGraphOptions);

		if (logger.isDebugEnabled()) {
		    logger.debug("Starting transformation (run ID #" + job.getRuntimeContext().getRunId() + ")");
		}
	}

	/**
	 * Local path: initialize the graph if needed, build the watchdog, call the visitor, load the
	 * dictionary, store parameters and the start copy, prepare the response, then run the
	 * watchdog. updateEnvironment is called after each stage so the visitor sees the job at each
	 * point.
	 */
	protected void runLocally(IRuntimeEnvironment env) throws Exception {
		final TransformationJob job = (TransformationJob) env;
		job.getRunRecord().setRunOnWorker(false);
		TransformationGraph graph = job.getGraph();

		LogUtils.printJvmInfo();

		// log information about starting
		if (!configuration.getBooleanProperty("runtime.embedded.enabled")
		        && !job.getJobExecutionCommand().isHiddenExecution()) {
			logStartingJob(job, BrandingSupport.getServerProductName() + " core");
		}

		// initialize graph if needed
		if (!graph.isInitialized()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Initializing job id:" + graph.getId() + " hashCode:" + graph.hashCode());
			}
			EngineInitializer.initGraph(graph, job.getRuntimeContext());
		}
	
	    updateEnvironment(job);		
		
		// create watchdog
		WatchDog watchDog = new WatchDog(graph, job.getRuntimeContext());
		watchDog.setFinishJMX(true);
		watchDog.init(localExecutionManager.getThreadManager());
		job.setWatchDog(watchDog);
		
		// pre-execution callback
		runPreExecutionVisitor(job);
		updateEnvironment(job);		
		
		// prepare dictionary values for local run:
		DictionaryValuesContainer dictionaryValues = job.getGraphExecutionCommand().getDictionaryValues();
		// The dictionary values are loaded into the graph's own dictionary, and the same container
		// is recorded as the run's input dictionary.
		DictionaryValuesContainer.chargeEngineDictionary( dictionaryValues, graph.getDictionary());
		job.getRunRecord().setDictionaryIn(dictionaryValues);

		Map<String, com.tordarel.server.persistent.JobParameter> parameters = 
		        PropertiesFilter.filterJobParameters(
		        RunRecordManager.createJobParametersMap(job.getRuntimeContext().getAdditionalProperties(), graph.getGraphParameters()));
		job.getRunRecord().setParametersIn(parameters);

		// set run record start time
		job.setRunRecordStartTime(job.getRunRecord().createCopy());
		// Set again after the visitor callbacks, so the record still says local whatever
		// preExecution or update did.
		job.getRunRecord().setRunOnWorker(false);
		
		updateEnvironment(job);		
		
		if (logger.isDebugEnabled()) {
		    logger.debug("Starting transformation (run ID #" + job.getRuntimeContext().getRunId() + ")");
		}
		
		prepareResponse(job);
		
		// run
		localExecutionManager.getThreadManager().executeWatchDog(watchDog);
	}

	/**
	 * Does nothing without a visitor. Any exception from preExecution is rethrown as
	 * CloverServerException naming the visitor and the run id, which stops the caller before
	 * execution starts.
	 */
	private void runPreExecutionVisitor(TransformationJob job) {
		IExecutionVisitor visitor = job.getGraphExecutionCommand().getExecutionVisitor();
		if (visitor != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("call " + visitor + "#preExecution() callback method");
			}
			
			try {
                visitor.preExecution(job);
            } catch (Exception e) {
                throw new CloverServerException("error execute " + visitor + "#preExecution() callback method for job #" + job.getRunRecord().getId(), e);
            }
		}
	}

	/**
	 * Same wrapping as runPreExecutionVisitor, but for the update callback and without debug
	 * logging; it is called several times during a local start.
	 */
	private void updateEnvironment(TransformationJob job) {
		IExecutionVisitor visitor = job.getGraphExecutionCommand().getExecutionVisitor();
		if (visitor != null) {
			try {
				visitor.update(job);
			} catch (Exception e) {
				throw new CloverServerException("error execute " + visitor + "#update() callback method for job #" + job.getRunRecord().getId(), e);
			}
		}
	}

	/**
     * Override this method to modify http response 
	 * @param environment
	 */
	protected void prepareResponse(IRuntimeEnvironment environment) {
	}
	
	/**
	 * Looks up the parent by parent run id among the running local jobs and returns its worker
	 * state; it returns null when the parent is not running locally, which makes runOnWorker fall
	 * back to the remote worker.
	 */
	private WorkerOperations findParentWorker(IRuntimeEnvironment env) {
		Long parentRunId = ((TransformationJob)env).getGraphRuntimeContext().getParentRunId();
		TransformationJob parentEnv = (TransformationJob) localExecutionManager.getRunningLocalJobsUnmodifiable().get(parentRunId);
		if (parentEnv != null) {
			return parentEnv.getWorkerState();
		}
		return null;
	}

	/**
	 * True whenever a parent run id is set, whether or not that parent is still running.
	 */
	private boolean hasParentRun(IRuntimeEnvironment env) {
		Long parentRunId = ((TransformationJob)env).getGraphRuntimeContext().getParentRunId();
		return (parentRunId != null);
	}
	
}
