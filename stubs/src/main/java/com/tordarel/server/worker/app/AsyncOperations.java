/*
 * Stand-in for the worker program's asynchronous operations the server starts and later polls
 * by a callback ID (configuration check, metadata propagation, connection validation): each runs
 * on its own thread and its result is handed out once, when finished, within the caller's
 * timeout, or as aborted.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetel.exception.SerializableException;
import org.jetel.graph.modelview.impl.AsyncOperationResult;

public class AsyncOperations<T> {

	private final String name;
	private final ExecutorService executor;
	private final Map<Long, Future<T>> operations = new ConcurrentHashMap<>();

	public AsyncOperations(String name) {
		this.name = name;
		this.executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
	}

	/** Starts an operation under the callback ID; one still known under that ID is cancelled. */
	public void start(long callbackId, Callable<T> operation) {
		Future<T> previous = operations.put(callbackId, executor.submit(operation));
		if (previous != null) {
			previous.cancel(true);
		}
	}

	/**
	 * The result of the operation: waits up to the timeout (milliseconds; null waits until it
	 * ends). A finished or aborted operation is forgotten; one still running stays and the result
	 * says the timeout expired.
	 */
	public Response<AsyncOperationResult<T>> getResult(long callbackId, Long timeout) {
		Future<T> future = operations.get(callbackId);
		Response<AsyncOperationResult<T>> response = new Response<>();
		AsyncOperationResult<T> result = new AsyncOperationResult<>();
		response.setBean(result);
		if (future == null) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "No " + name + " operation " + callbackId + " is known to the worker"));
			result.setException(new IllegalArgumentException("Unknown " + name + " operation " + callbackId));
			return response;
		}
		try {
			T value = timeout == null ? future.get() : future.get(Math.max(0, timeout), TimeUnit.MILLISECONDS);
			result.setOperationResult(value);
			operations.remove(callbackId, future);
		} catch (TimeoutException e) {
			result.setTimeoutExpired(true);
		} catch (CancellationException e) {
			result.setAborted(true);
			operations.remove(callbackId, future);
		} catch (ExecutionException e) {
			result.setException(SerializableException.wrap(e.getCause()));
			response.addMessage(Message.createTextMsg(Response.MessageType.error, name + " failed: " + e.getCause().getMessage()));
			operations.remove(callbackId, future);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			result.setTimeoutExpired(true);
		}
		return response;
	}

	/** Cancels the operation; the response says whether one was running. */
	public Response<Object> abort(long callbackId) {
		Future<T> future = operations.remove(callbackId);
		Response<Object> response = new Response<>();
		if (future == null) {
			response.addMessage(Message.createTextMsg(Response.MessageType.warn, "No " + name + " operation " + callbackId + " is running"));
		} else {
			response.setBean(Boolean.valueOf(future.cancel(true)));
		}
		return response;
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
