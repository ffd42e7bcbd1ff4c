/*
 * Tracks asynchronous operations by numeric id. startOperation takes the next id from an atomic
 * counter, has the subclass build an Operation2 for it, starts it, and stores it only when the
 * start response is ok. getOperationResult2 and abortOperation look the id up and delegate to the
 * stored operation; an unknown id yields an error under the not-found key. FutureOperation runs
 * work on the injected executor and reads its Future, while WorkerOperation passes start, fetch
 * and abort to abstract worker methods. Both turn timeouts into a result flagged as expired and
 * other exceptions into error responses, and both remove the operation on a successful abort.
 */
package com.tordarel.server.execution;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.jobconfig.PropertyKey;

/**
 * Abstract operation manager that handles operation requests and distributes them between worker and local execution.
 * 
 * @param <T> type of the operation results
 * @param <V> type of the operation parameters
 */
public abstract class AsyncOperationManager<T, V> {

	private static Logger log = Logger.getLogger(AsyncOperationManager.class);

	private String operationName;

	/**
	 * Message keys used for error responses: notFoundKey when no operation is stored for an id,
	 * errorKey for failures of future-based operations, and workerErrorKey for failures of
	 * worker-based operations and their aborts.
	 */
	private String notFoundKey;
	private String errorKey;
	private String workerErrorKey;
	
	/**
	 * getAndIncrement hands out 0, 1, 2 and so on, so ids are unique only within this manager
	 * instance.
	 */
	private final AtomicLong operationCounter = new AtomicLong();

	/**
	 * Built with 300 seconds given in milliseconds (300000); a lookup that finds no entry here
	 * leads to the not-found error response.
	 */
	protected TemporaryContainer<Long, Operation2<T, V>> operations = new TemporaryContainer<>(TimeUnit.SECONDS.toMillis(300));

	protected SandboxManager2 sandboxManager;
	
	protected ExecutorService executorService;

	protected ExecutionHelper executionHelper;
	
	protected JobConfigService graphConfigManager;
	
	protected WorkerManager workerManager;

	protected TransformationGraphLoader transformationGraphManager;

	/**
	 * Contract between the manager and one operation: start may fail with a non-ok response,
	 * getResult may block up to the given timeout, and abort is expected to drop the operation
	 * from the container.
	 */
	protected interface Operation2<T, V> {
		
		Response<Long> start(User user, Sandbox sandbox, String graphPath, V params);
		
		Response<AsyncOperationResult<T>> getResult(Long timeout);
		
		Response<Object> abort();
		
	}
	
	/**
	 * Starts new operation asynchronously, with cascading configuration from specified graph.
	 * The operation can be excecuted either on worker or server, depending on actual configuration.
	 * Returns immediately and prepares result slot for the operation.
	 * Use {@link #getOperationResult2(long, Long)} to get the operation result from the prepared slot.
	 * 
	 * @param user authenticated user
	 * @param sandbox
	 * @param graphPath path to the graph on which the operation runs
	 * @param params operation parameters
	 * @return response containing id of the slot for the operation result or error if operation couldn't be started
	 */
	public Response<Long> startOperation(User user, Sandbox sandbox, String graphPath, V params) {
		// The id is consumed even when start fails, so ids returned to callers can have gaps.
		Long operationId = operationCounter.getAndIncrement();
		if (log.isTraceEnabled()) {
			log.trace(String.format("Starting %s operation #%d", getOperationName(), operationId));
		}
		Operation2<T, V> operation = createOperation(operationId, sandbox, graphPath);
		// The operation starts before it is stored; a failed start is never stored and its
		// response is returned unchanged.
		Response<Long> response = operation.start(user, sandbox, graphPath, params);
		if (response.isOk()) {
			operations.put(operationId, operation);
			// A fresh response carrying only the id is returned, so any messages from a successful
			// start are not passed on.
			Response<Long> result = new Response<>();
			result.setBean(operationId);
			return result;
		} else {
			return response;
		}
	}
	
	protected abstract Operation2<T, V> createOperation(long operationId, Sandbox sandbox, String graphPath);
	
	/**
	 * Retrieves operation result prepared for specified operation id
	 * 
	 * @param operationId
	 * @param timeout maximum waiting time for the operation result
	 * @return response containing the operation status and the operation result
	 *         or error message if the slot can't be found
	 */
	public Response<AsyncOperationResult<T>> getOperationResult2(long operationId, Long timeout) {
		if (log.isTraceEnabled()) {
			log.trace(String.format("Getting result of %s operation #%d", getOperationName(), operationId));
		}
		// A plain lookup that does not remove, so the same result can be read repeatedly until
		// abort removes the operation.
		Operation2<T, V> operation = operations.get(operationId);
		if (operation != null) {
			return operation.getResult(timeout);
		} else {
			if (log.isTraceEnabled()) {
				log.trace(String.format("Result of %s operation #%d not found", getOperationName(), operationId));
			}
			return errorResponse(getNotFoundKey());
		}
	}
	
	/**
	 * Stops running operation and removes it from operations container.
	 * 
	 * @param operationId
	 * @return response containing error message if the stop was unsuccessfull
	 */
	public Response<Object> abortOperation(long operationId) {
		if (log.isTraceEnabled()) {
			log.trace(String.format("Aborting %s operation #%d", getOperationName(), operationId));
		}
		Operation2<T, V> operation = operations.get(operationId);
		if (operation != null) {
			// Removal from the container is left to the operation's own abort.
			return operation.abort();
		} else {
			if (log.isTraceEnabled()) {
				log.trace(String.format("%s operation #%d not found", getOperationName(), operationId));
			}
			return errorResponse(getNotFoundKey());
		}
	}
	
	/**
	 * Worker execution needs an injected, enabled worker manager; then the worker_execution
	 * property for this sandbox code and graph path decides, and a null value counts as true.
	 */
	protected boolean isWorkerEnabledFor(Sandbox sandbox, String graphPath) {
		if (workerManager != null && workerManager.isWorkerEnabled()) {
			Boolean workerExecution = (Boolean) graphConfigManager.getPropertyValue(PropertyKey.worker_execution, sandbox.getCode(), graphPath, true).getValue();
			return workerExecution != null ? workerExecution : true;
		} else {
			return false;
		}
	}

	/**
	 * The bean is a new AsyncOperationResult whose flags and result are filled in by the caller.
	 */
	protected Response<AsyncOperationResult<T>> newResultResponse() {
		Response<AsyncOperationResult<T>> response = new Response<>();
		response.setBean(new AsyncOperationResult<T>());
		
		return response;
	}
	
	/**
	 * Wraps a finished result, copying both its bean and its messages into the async result
	 * response.
	 */
	protected Response<AsyncOperationResult<T>> toResultResponse(Response<T> response) {
		Response<AsyncOperationResult<T>> result = newResultResponse();
		result.getBean().setOperationResult(response.getBean());
		result.addMessages(response.getMessages());
		
		return result;
	}
	
	/**
	 * The response has no bean and exactly one error message with the given key.
	 */
	protected <U> Response<U> errorResponse(String key) {
		Response<U> response = new Response<>();
		response.addMessage(Message.createKeyMsg(Response.MessageType.error, key));
		
		return response;
	}
	
	/**
	 * Same as errorResponse, but the exception is attached to the error message.
	 */
	protected <U> Response<U> exceptionResponse(String key, Exception e) {
		Response<U> response = new Response<>();
		response.addMessage(Message.createKeyMsg(Response.MessageType.error, key, e));
		
		return response;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	
	public String getErrorKey() {
		return errorKey;
	}
	
	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	protected String getNotFoundKey() {
		return notFoundKey;
	}
	
	protected void setNotFoundKey(String notFoundKey) {
		this.notFoundKey = notFoundKey;
	}
	
	public String getWorkerErrorKey() {
		return workerErrorKey;
	}
	
	public void setWorkerErrorKey(String workerErrorKey) {
		this.workerErrorKey = workerErrorKey;
	}
	
	/**
	 * The executor that runs the work of future-based operations.
	 */
	@Resource(name = "threadPool")
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}
	
	protected abstract class FutureOperation implements Operation2<T, V> {
		/**
		 * Volatile because start assigns it on one thread while getResult and abort may read it on
		 * others.
		 */
		volatile Future<Response<T>> future;
		
		final long operationId;
		
		public FutureOperation(long operationId) {
			this.operationId = operationId;
		}
		
		@Override
		public Response<Long> start(final User user, final Sandbox sandbox, final String graphPath, final V params) {			
			// submit returns at once; errors thrown by execute reach the caller only later,
			// through getResult.
			future = executorService.submit(new Callable<Response<T>>() {
				@Override
				public Response<T> call() {
					return execute(user, sandbox, graphPath, params);
				}
			});
			return new Response<>();
		}

		abstract Response<T> execute(final User user, final Sandbox sandbox, final String graphPath, final V params);
		
		@Override
		public Response<AsyncOperationResult<T>> getResult(Long timeout) {
			// Fails with a NullPointerException if start never assigned the future.
			Objects.requireNonNull(future, "checkConfigOperation");
			try {
				if (timeout != null) {
					// The timeout is in milliseconds; a null timeout waits until the task
					// completes.
					return toResultResponse(future.get(timeout, TimeUnit.MILLISECONDS));
				} else {
					return toResultResponse(future.get());
				}
			} catch (TimeoutException e) {
				Response<AsyncOperationResult<T>> result = newResultResponse();
				result.getBean().setTimeoutExpired(true);
				return result;
			} catch (CancellationException exception) {
				Response<AsyncOperationResult<T>> result = newResultResponse();
				result.getBean().setAborted(true);
				return result;
			} catch (Exception e) {
				if (log.isTraceEnabled()) {
					log.trace(String.format("Getting of %s operation #%d failed: %s", getOperationName(), operationId, e));
				}
				return exceptionResponse(getErrorKey(), e);
			}
		}
		
		@Override
		public Response<Object> abort() {
			Objects.requireNonNull(future, "asyncOperation");
			// true lets the running task be interrupted; removal follows whether or not the cancel
			// took effect.
			future.cancel(true);
			operations.remove(operationId);
			if (log.isTraceEnabled()) {
				log.trace(String.format("%s operation #%d aborted", getOperationName(), operationId));
			}
			return new Response<>();
		}
		
	}
	
	/**
	 * Keeps the worker handle and the start arguments, so fetchResult and abortWorker can use them
	 * after start has returned.
	 */
	protected abstract class WorkerOperation implements Operation2<T, V> {
		
		WorkerOperations worker;
		final long operationId;
		
		User user;
		Sandbox sandbox;
		String graphPath;
		
		public WorkerOperation(long operationId) {
			this.operationId = operationId;
		}
		
		@Override
		public Response<Long> start(User user, Sandbox sandbox, String graphPath, V params) {
			// Saved before startWorker runs, so the fields are set even if the worker start fails.
			this.user = user;
			this.sandbox = sandbox;
			this.graphPath = graphPath;
			return startWorker(user, sandbox, graphPath, params);
		}
		
		abstract Response<Long> startWorker(User user, Sandbox sandbox, String graphPath, V params);
		
		@Override
		public Response<AsyncOperationResult<T>> getResult(Long timeout) {
			try {
				// A TimeoutException from fetchResult becomes an expired result instead of an
				// error.
				return fetchResult(timeout);
			} catch (TimeoutException e) {
				Response<AsyncOperationResult<T>> result = newResultResponse();
				result.getBean().setTimeoutExpired(true);
				return result;
			} catch (Exception e) {
				if (log.isTraceEnabled()) {
					log.trace(String.format("Getting of %s operation #%d failed: %s", getOperationName(), operationId, e));
				}
				// Worker failures are reported under the worker error key.
				return exceptionResponse(getWorkerErrorKey(), e);
			}
		}
		
		abstract Response<AsyncOperationResult<T>> fetchResult(Long timeout) throws TimeoutException;
		
		@Override
		public Response<Object> abort() {
			try {
				// The operation is removed only if abortWorker returns normally; if it throws, the
				// entry stays stored and an error is returned under workerErrorKey.
				Response<Object> abortWorker = abortWorker();
				if (log.isTraceEnabled()) {
					log.trace(String.format("%s operation #%d aborted", getOperationName(), operationId));
				}
				operations.remove(operationId);
				return abortWorker;
			} catch (Exception e) {
				return exceptionResponse(getWorkerErrorKey(), e);
			}
		}
		
		abstract Response<Object> abortWorker();
		
	}

}
