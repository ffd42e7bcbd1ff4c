package com.tordarel.server.execution;

import com.tordarel.server.allocation.GraphAllocationAnalyzer;
import com.tordarel.server.allocation.GraphAllocationException;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.api.CheckConfigurationOperationResult;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.ExceptionUtils;

/**
 * Manages CheckConfig operations.
 */
public class CheckConfigManager extends AsyncOperationManager<ConfigurationStatus, String> {
	
	private static Logger log = Logger.getLogger(CheckConfigManager.class);

	static final String MSG_CHECKCONFIG_ERROR = "MSG_CHECKCONFIG_ERROR";
	
	static final String MSG_CHECKCONFIG_OK = "MSG_CHECKCONFIG_OK";

	static final String MSG_CHECKCONFIG_RESULT_NOT_FOUND = "MSG_CHECKCONFIG_RESULT_NOT_FOUND";
	
	static final String MSG_NO_RUNNING_WORKER = "MSG_NO_RUNNING_WORKER";
	
	static final String MSG_CONFIG_ERROR_WORKER = "MSG_CONFIG_ERROR_WORKER";

	// time after which finished future-based operation will be removed from operations collection
	private final long cleanupDelayMillis = TimeUnit.MINUTES.toMillis(1);
	
	private GraphAllocationAnalyzer transformationAnalyser;

	public CheckConfigManager() {
		setOperationName("Checkconfig");
		setErrorKey(MSG_CHECKCONFIG_ERROR);
		setNotFoundKey(MSG_CHECKCONFIG_RESULT_NOT_FOUND);
		setWorkerErrorKey(MSG_CONFIG_ERROR_WORKER);
	}
	
	/**
	 * Checks configuration of a specified graph, which can be either stored in a file or provided as parameter.
	 * 
	 * @param user authenticated user
	 * @param sandbox
	 * @param graphUrl URL of the graph which configuration should be checked
	 * @param activeRuntimeContext can contain graph parameters values and server side user data which will be referenced, when loading the graph
	 * @return response full of check config result or an error message
	 */
	public Response<ConfigurationStatus> checkConfig(User user, Sandbox sandbox, String graphUrl, GraphRuntimeContext activeRuntimeContext) {
		return checkConfigInternal(user, sandbox, graphUrl, null, activeRuntimeContext);
	}
	
	/**
	 * Checks configuration of a specified graph.
	 * 
	 * @param user authenticated user
	 * @param sandbox
	 * @param graphPath path of the graph to check
	 * @param graphContent content of the graph to check
	 * @return response full of results message or an error message 
	 */
	public Response<ConfigurationStatus> checkConfigDispatch(User user, Sandbox sandbox, String graphPath, String graphContent) {

		//if worker is available, dispatch it to worker
		if(isWorkerEnabledFor(sandbox, graphPath)) {
			// The worker performs the basic check; a check with no problems is then repeated
			// locally by loading the graph and running the allocation analysis.
			Response<ConfigurationStatus> workerResponse = null;
			try {
				//ask worker to do the checkConfig
				WorkerOperations worker = workerManager.getLocalWorkerApi();
				workerResponse = worker.checkConfiguration(sandbox, graphPath, graphContent);
				ConfigurationStatus bean = workerResponse.getBean();
				// If the worker already found problems, the local load and analysis is skipped and
				// the worker's status is returned as it is.
				if (!bean.hasProblem()) {
					bean = loadAndCheck(user, sandbox, graphPath, bean);
					workerResponse.setBean(bean);
				}
			} catch(WorkerShutdownException ex) {
				workerResponse = new Response<>();
				workerResponse.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_NO_RUNNING_WORKER));
			} catch (RuntimeException ex) {
				workerResponse = new Response<>();
				workerResponse.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_CONFIG_ERROR_WORKER));
			}
			return workerResponse;
		}
		//if worker is not available, do checkConfig locally in CloverServer
		else {
			return checkConfigLocal(user, sandbox, graphPath, graphContent);
		}
	}
	
	/**
	 * Failures while loading or analysing become errors added to the given status, which is
	 * updated in place and returned, so this method never throws.
	 */
	private ConfigurationStatus loadAndCheck(User user, Sandbox sandbox, String graphPath, ConfigurationStatus status) {
		TransformationGraph graph = null;
		try {
			graph = transformationGraphManager.loadGraphForUser(user, sandbox, graphPath);
			
			analyseGraph(graph, status);
			
		} catch (Exception e) {
			status.addError(null, null, e);
		} finally {
			// The graph is freed even after failure; errors while freeing are only logged, so they
			// cannot hide the check result.
			if (graph != null) {
				try {
					graph.free();
				} catch (Throwable e) {
					log.warn(e);
				}
			}
		}
		return status;
	}
	
	private class FutureCheckOperation extends FutureOperation {

		public FutureCheckOperation(long operationId) {
			super(operationId);
		}
		
		@Override
		Response<ConfigurationStatus> execute(User user, Sandbox sandbox, String graphPath, String params) {
			return runLocalCheck(user, sandbox, graphPath, params);
		}

		/**
		 * Runs on a pool thread from FutureOperation.start().
		 */
		Response<ConfigurationStatus> runLocalCheck(User user, Sandbox sandbox, String graphPath, String graphContent) {
			try {
				Response<ConfigurationStatus> response = checkConfigLocal(user, sandbox, graphPath, graphContent);
				if (log.isTraceEnabled()) {
					log.trace(String.format("Checkconfig operation #%d finished", operationId));
				}
				return response;
			} finally {
				// remove task run info from container after some time after the task is completed
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(cleanupDelayMillis);
							// The entry may already be gone after an abort or expiry; then remove
							// returns null and nothing is logged.
							Operation2<ConfigurationStatus, String> operation = operations.remove(operationId);
							if (log.isTraceEnabled() && operation != null) {
								log.trace(String.format("Removed finished checkconfig operation #%d after timeout", operationId));
							}
						} catch (InterruptedException e) {
							log.warn("Cleanup thread interrupted");
						}
					}
				});
			}
		}

	}
	
	private class WorkerCheckOperation extends WorkerOperation {

		public WorkerCheckOperation(long operationId) {
			super(operationId);
		}
		
		@Override
		Response<Long> startWorker(User user, Sandbox sandbox, String graphPath, String params) {
			return startCheck(user, sandbox, graphPath, params);
		}
		
		Response<Long> startCheck(User user, Sandbox sandbox, String graphPath, String graphContent) {
			TransformationGraph graph = null;
			try {
				// The graph is built on the server side only to obtain its runtime context, which
				// is sent to the worker with the path and content.
				graph = createGraph(user, sandbox, graphPath, graphContent, null);
				worker = workerManager.getLocalWorkerApi();
				// run the checkconfig operation itself on the worker with graphUrl and graph content
				worker.runGraphWithStrings(operationId, sandbox, graphPath, graphContent, graph.getRuntimeContext());
				// Success carries the operation id, which the worker uses as its key for later
				// status and abort calls.
				return new Response<>(operationId);
			} catch (WorkerShutdownException ex) {
				return errorResponse(MSG_NO_RUNNING_WORKER);
			} catch (Exception e) {
				return exceptionResponse(MSG_CONFIG_ERROR_WORKER, e);
			} finally {
				// The graph is freed on every path, including a failure before it was created,
				// when graph is still null.
				transformationGraphManager.freeGraph(graph);
			}
		}
		
		@Override
		Response<AsyncOperationResult<ConfigurationStatus>> fetchResult(Long timeout)
				throws TimeoutException {
			Response<AsyncOperationResult<ConfigurationStatus>> response = worker.getConfigurationStatus(operationId, timeout);
			// Only a successful, problem-free status from the worker gets the local load and
			// allocation analysis; timeouts and failed results pass through untouched.
			if (response.isOk() && response.getBean().isSuccess()) {
				ConfigurationStatus status = response.getBean().getOperationResult();
				if (!status.hasProblem()) {
					ConfigurationStatus checkConfigLocal = loadAndCheck(user, sandbox, graphPath, status);
					response.getBean().setOperationResult(checkConfigLocal);
				}
			}
			
			return response;
		}
		
		@Override
		Response<Object> abortWorker() {
			return worker.abortWorker(operationId);
		}
		
	}
	
	@Override
	protected Operation2<ConfigurationStatus, String> createOperation(long operationId, Sandbox sandbox, String graphPath) {
		Operation2<ConfigurationStatus, String> operation;
		
		// The worker decision is made per graph path, since worker_execution is read from the
		// graph's configuration.
		if (isWorkerEnabledFor(sandbox, graphPath)) {
			operation = new WorkerCheckOperation(operationId);
		} else {
			operation = new FutureCheckOperation(operationId);
		}
		
		return operation;
	}
	
	/**
	 * Retrieves operation result prepared for specified operation id
	 * 
	 * @param operationId
	 * @param timeout maximum waiting time for the operation result
	 * @return response containing the operation status and the check config result
	 *         or error message if the slot can't be found
	 */
	public Response<CheckConfigurationOperationResult> getCheckResult(long operationId, Long timeout) {
		Response<CheckConfigurationOperationResult> result = new Response<CheckConfigurationOperationResult>();
		Response<AsyncOperationResult<ConfigurationStatus>> response = getOperationResult2(operationId, timeout);
		result.addMessages(response.getMessages());
		// Without a bean, for example when the operation was not found or threw, only the messages
		// are returned.
		if (response.getBean() != null) {
			CheckConfigurationOperationResult bean = new CheckConfigurationOperationResult();
			bean.setConfigurationStatus(response.getBean().getOperationResult());
			bean.setTimeoutExpired(response.getBean().isTimeoutExpired());
			bean.setAborted(response.getBean().isAborted());
			result.setBean(bean);
		}
		
		return result;
	}
	
	/**
	 * Checks configuration of a specified graph.
	 * 
	 * @param user Authenticated {@link User}
	 * @param sandbox
	 * @param graphPath Relative path of the graph which configuration should be checked
	 * @param graphContent content of the graph
	 * @return {@link Response} full of results message or an error message 
	 */
	Response<ConfigurationStatus> checkConfigLocal(User user, Sandbox sandbox, String graphPath, String graphContent) {
		return checkConfigInternal(user, sandbox, graphPath, graphContent, null);
	}
	
	private Response<ConfigurationStatus> checkConfigInternal(User user, Sandbox sandbox, String graphPath, String graphContent, GraphRuntimeContext activeRuntimeContext) {
		TransformationGraph graph = null;
		try {
			// create checkConfig runtime context
			graph = createGraph(user, sandbox, graphPath, graphContent, activeRuntimeContext);
			
			// The allocation analysis runs only when the basic check found no problems.
			ConfigurationStatus status = graph.checkConfig(null);
			if (!status.hasProblem()) {
				analyseGraph(graph, status);
			}

			// create returned data
			Response<ConfigurationStatus> resp = new Response<ConfigurationStatus>();
			resp.setBean(status);
			// The info message carries ERROR or INFO as its parameter, so even a failed check is
			// returned as a normal response with the status as its bean.
			String severity = status.isError() ? "ERROR" : "INFO";
			resp.addMessage(Message.createKeyMsg(Response.MessageType.info, MSG_CHECKCONFIG_OK)
					.addParam(severity)
					);
		
			return resp;
		} catch (Exception e) {
			return exceptionResponse(MSG_CHECKCONFIG_ERROR, e);
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
	}

	private void analyseGraph(TransformationGraph graph,
			ConfigurationStatus status) {
		//put graph allocation errors on corresponding graph elements
		try {
			transformationAnalyser.createPlan(graph);
		} catch (Exception e) {
			// no plan will be created, note this as an error, and put graph allocation errors on corresponding components
			for (GraphAllocationException gae : ExceptionUtils.getAllExceptions(e, GraphAllocationException.class)) {
				for (String id : gae.getElementIds()) {
					ConfigurationProblem problem = new ConfigurationProblem(ExceptionUtils.getMessage(gae), ConfigurationStatus.Severity.ERROR, null, org.jetel.exception.ConfigurationStatus.Priority.NORMAL);
					problem.setGraphElementID(id);
					status.add(problem);
				}
			}
			status.addError(null, null, e);
		}
	}

	private TransformationGraph createGraph(User user, Sandbox sandbox,
			String graphPath, String graphContent,
			GraphRuntimeContext activeRuntimeContext) {
		GraphRuntimeContext runtimeCtx = executionHelper.createGraphRuntimeContext(sandbox, graphPath, activeRuntimeContext);
		// lenient graph factorization for the check
		runtimeCtx.setStrictGraphFactorization(false);
		((ServerAuthorityProxy) runtimeCtx.getAuthorityProxy()).setUser(user); 
		return transformationGraphManager.loadGraphFromContent(sandbox, graphPath, runtimeCtx, graphContent);
	}
	
	@Resource
	public void setTransformationAnalyser(
			GraphAllocationAnalyzer transformationAnalyser) {
		this.transformationAnalyser = transformationAnalyser;
	}
	
}
