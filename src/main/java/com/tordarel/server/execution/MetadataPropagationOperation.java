/*
 * Runs metadata propagation for a graph in one of two ways, chosen per sandbox and graph when the
 * base manager asks createOperation for a task: through the local worker API, or in this process
 * through the transformation graph manager. Both paths build a runtime context with the same
 * settings, and they override the job type only when the request carries one. propagateMetadata
 * reads the graph file from the sandbox, starts the operation, waits up to five minutes for the
 * result, and returns the implicit metadata of one edge. Every failure along the way becomes a log
 * entry and a null return.
 */
package com.tordarel.server.execution;

import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.connection.XmlUtils;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.modelview.MVEdge;
import org.jetel.graph.modelview.MVGraph;
import org.jetel.graph.modelview.MVMetadata;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;

/**
 * Two different implementations for the same operation -
 * running a worker instance and simply calling transformation graph manager.
 *
 * Two separate task objects are implemented and one is chosen per sandbox and graph.
 */
public class MetadataPropagationOperation extends
		AsyncOperationManager<MetadataPropagationResult, PropagationRequest> {

	private static Logger LOG = LogManager.getLogger(MetadataPropagationOperation.class);
	
	/**
	 * These message keys are handed to the base manager in the constructor. The no-running-worker
	 * key is used only by the worker task, when the worker has shut down.
	 */
	static final String MSG_ERROR_KEY = "MSG_METADATA_PROPAGATION_ERROR";
	static final String MSG_RESULT_NOT_FOUND_KEY = "MSG_METADATA_PROPAGATION_RESULT_NOT_FOUND";
	static final String MSG_NO_RUNNING_WORKER_KEY = "MSG_NO_RUNNING_WORKER";
	static final String MSG_CONFIG_ERROR_WORKER_KEY = "MSG_CONFIG_ERROR_WORKER";

	public MetadataPropagationOperation() {
		setOperationName("Metadata Propagation");
		setErrorKey(MSG_ERROR_KEY);
		setNotFoundKey(MSG_RESULT_NOT_FOUND_KEY);
		setWorkerErrorKey(MSG_CONFIG_ERROR_WORKER_KEY);
	}

	private class WorkerPropagationTask extends WorkerOperation {

		public WorkerPropagationTask(long id) {
			super(id);
		}

		@Override
		Response<Long> startWorker(User user, Sandbox sandbox, String graphID, PropagationRequest request) {
			try {
        		// fetchResult and abortWorker use this same worker field. They therefore depend on
        		// startWorker having run first on this task.
        		worker = workerManager.getLocalWorkerApi();
                
                GraphRuntimeContext executionContext = executionHelper.createGraphRuntimeContext(sandbox, graphID);
                executionContext.setStrictGraphFactorization(false);
                executionContext.setCalculateNoMetadata(true);
                executionContext.setStrictGraphFactorization(false);
                if (request.getJobType() != null) {
                	executionContext.setJobType(request.getJobType());
                }
                
                /* start the propagation in the worker */
                worker.startMetadataPropagation(operationId, request.getGraphPath(), executionContext);
                // return the operation id as parameter
                return new Response<Long>(operationId);
			} catch (WorkerShutdownException e) {
				// A shut-down worker is reported with the no-running-worker key and no cause. Any
				// other failure uses the config-error key and carries the exception.
				return exceptionResponse(MSG_NO_RUNNING_WORKER_KEY, null);
			} catch (Exception e) {
				return exceptionResponse(MSG_CONFIG_ERROR_WORKER_KEY, e);
			}
		}

		@Override
		Response<AsyncOperationResult<MetadataPropagationResult>> fetchResult(Long timeout) throws TimeoutException {
			// The result is looked up by this task's operationId, and the caller's timeout is
			// passed on unchanged.
			return worker.getMetadataPropagationResult(operationId, timeout);
		}

		@Override
		Response<Object> abortWorker() {
			return worker.abortMetadataPropagation(operationId);
		}
	}
	
	private class DirectPropagationTask extends FutureOperation {

		public DirectPropagationTask(long id) {
			super(id);
		}

		@Override
		Response<MetadataPropagationResult> execute(User user, Sandbox sandbox, String graphID,
				PropagationRequest request) {
	        // Unlike the worker task, this runs the whole propagation synchronously inside execute
	        // and returns the finished response.
	        Response<MetadataPropagationResult> result = runGraph(user, sandbox, graphID, request);
            
            if (LOG.isTraceEnabled()) {
            	LOG.trace(String.format("Metadata propagation operation operation #%d finished",
            			operationId));
            }
            return result;
		}
		
	}

	@Override
	protected Operation2<MetadataPropagationResult, PropagationRequest> createOperation(long id,
			Sandbox sandbox, String graphId) {
		Operation2<MetadataPropagationResult, PropagationRequest> wt;
		// The check runs on every call, so two operations on different sandboxes or graphs can
		// take different paths.
		if (isWorkerEnabledFor(sandbox, graphId)) {
			wt = new WorkerPropagationTask(id);
		} else {
			wt = new DirectPropagationTask(id);
		}
		return wt;
	}

    /**
     * Builds the runtime context, loads the graph from the request's string, and returns the
     * graph's propagation result as the bean. Any exception leaves the bean unset and adds an
     * error message under MSG_ERROR_KEY with the exception's text.
     */
    Response<MetadataPropagationResult> runGraph(User user, Sandbox sandbox, String graphID,
    		PropagationRequest request) {
        TransformationGraph graph = null;
        Response<MetadataPropagationResult> response = new Response<MetadataPropagationResult>();
        try {
        	GraphRuntimeContext executionContext = executionHelper.createGraphRuntimeContext(sandbox, graphID);
        	executionContext.setStrictGraphFactorization(false);
            executionContext.setCalculateNoMetadata(true);
            if (request.getJobType() != null) {
            	executionContext.setJobType(request.getJobType());
            }
            
            ((ServerAuthorityProxy) executionContext.getAuthorityProxy()).setUser(user);
            graph = transformationGraphManager.loadGraphFromContent(
            		sandbox, graphID, executionContext, request.getGraphPath());

        	response.setBean(graph.getMetadataPropagationResult());
        } catch (Exception e) {
        	response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_ERROR_KEY).addParam(ExceptionUtils.getMessage(e)));
        } finally {
        	// This runs on success and on failure. graph is still null here if an exception was
        	// thrown before loadGraphFromContent returned.
        	transformationGraphManager.freeGraph(graph);
        }
        return response;
    }
    
	public DataRecordMetadata propagateMetadata(User user, Sandbox sandbox, String graphName,
			String edgeId, JobType jobType) {
		try {
			String sandboxCode = sandbox.getCode();
			// graphPath holds the content read from the sandbox file, not a path; runGraph passes
			// it to loadGraphFromContent.
			String graphPath = XmlUtils.readSandboxFileContent(sandboxManager, user, sandboxCode, graphName);
			Response<Long> startResponse = startOperation(user, sandbox, graphName, new PropagationRequest(graphPath, jobType));
			// A null bean means no operation id was issued, so there is nothing to wait for.
			if (startResponse.getBean() == null) {
				return null;
			}
			Response<AsyncOperationResult<MetadataPropagationResult>> response = getOperationResult2(
					startResponse.getBean(),
					TimeUnit.MINUTES.toMillis(5));
			if (response.getType() == Response.ResponseType.error) {
	            LOG.error("Metadata propagation failed for '{}@{}': {}", sandboxCode, graphName, response.getErrorMessages());
				return null;
			}
			if (response.getBean() == null
	                || response.getBean().getOperationResult() == null) {
	            LOG.error("Metadata propagation failed for '{}@{}', operation result not found", sandboxCode, graphName);
	            return null;
	        }
			return findEdgeMetadata(response.getBean().getOperationResult(), edgeId);
		} catch (Exception e) {
			LOG.error("Metadata propagation failed for '{}@{}': {}", sandbox.getCode(), graphName, ExceptionUtils.getMessage(e), e);
			return null;
		}
	}

	/**
	 * Returns null in each of these cases: there is no root graph, the edge id is rejected or
	 * unknown, or the edge has no implicit metadata.
	 */
	private DataRecordMetadata findEdgeMetadata(MetadataPropagationResult mpResult, String edgeId) {
		MVGraph implicitGraph = mpResult.getRootMVGraph();
        if (implicitGraph == null) {
        	return null;
        }
        MVEdge edge = null;
        try {
			edge = implicitGraph.getMVEdge(edgeId);
		} catch (IllegalArgumentException e) {
			return null;
		}
        if (edge == null) {
        	return null;
        }
        MVMetadata implicitMetadata = edge.getImplicitMetadata();
        return implicitMetadata == null ? null : implicitMetadata.getModel();
	}

}
