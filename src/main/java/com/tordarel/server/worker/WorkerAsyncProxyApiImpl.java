/*
 * Runs worker requests on an injected executor and keeps each Future in a two-level map keyed by
 * run ID and request ID. returnOperationResult waits for a stored result, interruptOperation
 * cancels a request, and the cleanup methods drop entries. submitRequest must come first for the
 * same IDs, or the lookup fails with an IOException. Each wait is bounded by nine tenths of the
 * configured worker read timeout.
 */
package com.tordarel.server.worker;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.commons.api.WorkerAsyncProxyApi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.jetel.util.ExceptionUtils;
import org.jetel.util.string.StringUtils;

public abstract class WorkerAsyncProxyApiImpl extends WorkerJobAccessor implements WorkerAsyncProxyApi {

	/* 
	 * runId -> requestId -> Future
	 */
	private Map<Long, Map<Integer, Future<?>>> pendingRequests = Collections.synchronizedMap(new HashMap<Long, Map<Integer, Future<?>>>());
	
	/**
	 * Zero means the value is not loaded yet. Only positive results are kept, so a configured
	 * value that scales to zero or less is read again on every call.
	 */
	private long cachedReadTimeout = 0; // lazy-loaded
	/**
	 * Ten minutes in milliseconds, used when worker.readTimeout is not set.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 10 * 60 * 1000;

	
	protected ExecutorService executor;
	private ServerConfiguration configuration;
	
	@Override
	public Object returnOperationResult(long runId, int requestId) throws TimeoutException, IOException {
		try {
			Map<Integer, Future<?>> requests = pendingRequests.get(runId);
			if (requests == null) {
				throw new IOException("No job request for runID " + runId + " found!");
			}
			Future<?> request = requests.get(requestId);
			if (request == null) {
				throw new IOException("No request for runID " + runId + " with requestID " + requestId + " found!");
			}
			
			// On timeout, TimeoutException propagates to the caller. The Future stays in the map
			// until a cleanup call removes it.
			return request.get(getReadTimeout(), TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// unwrap and propagate original error from worker
			throw ExceptionUtils.getIOException(e.getCause());
		} catch (InterruptedException | CancellationException e) {
			throw ExceptionUtils.getIOException(e);
		}
	}
	
	private long getReadTimeout() {
		if (cachedReadTimeout > 0) {
			return cachedReadTimeout;
		}
		// Scales the configured value to 90 percent and rounds it: the default of 600000 ms gives
		// 540000 ms.
		cachedReadTimeout = Math.round(loadConfiguredReadTimeout() * 0.9);
		return cachedReadTimeout;
	}

	private int loadConfiguredReadTimeout() {
		if (!StringUtils.isEmpty(configuration.getProperty("worker.readTimeout"))) {
			return configuration.getIntProperty("worker.readTimeout");
		}
		return DEFAULT_READ_TIMEOUT;
	}
	
	protected <T> void submitRequest(long runId, final int requestId, Callable<T> callable) {
		Map<Integer, Future<?>> requests = pendingRequests.get(runId);
		if (requests == null) {
			// synchronization happens only first time when initializing the requests map
			synchronized (pendingRequests) {
				requests = pendingRequests.get(runId);
				if (requests == null) {
					requests = Collections.synchronizedMap(new HashMap<Integer, Future<?>>());
					pendingRequests.put(runId, requests);
				}
			}
		}
		
		// A duplicate request ID replaces the earlier Future, which then can no longer be fetched
		// or cancelled through this map.
		requests.put(requestId, executor.submit(callable));
	}

	@Override
	public void cleanupRequest(final long runId, final int requestId) {
		// Removal runs as an executor task, so it may happen after this method returns.
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				Map<Integer, Future<?>> requests = pendingRequests.get(runId);
				if (requests != null) {
					requests.remove(requestId);
				}
			}
			
		});
	}

	@Override
	public void cleanupRequests(long runId) {
		// Drops every Future of the run without cancelling any, so tasks that are still running
		// keep running.
		pendingRequests.remove(runId);			
	}

	@Override
	public void interruptOperation(long runId, int requestId ) {
		Map<Integer, Future<?>> requests = pendingRequests.get(runId);
		if (requests != null) {
			Future<?> fut = requests.get(requestId);
			if (fut != null) {
				// Passing true interrupts the task's thread if it is running. A later
				// returnOperationResult for this request then gets a CancellationException, which
				// is rethrown as an IOException.
				fut.cancel(true);
			}
		}
	}
	
	@Resource(name="threadPool")
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
