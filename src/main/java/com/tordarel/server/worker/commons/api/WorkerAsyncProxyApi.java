package com.tordarel.server.worker.commons.api;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The result of an operation started elsewhere is fetched with returnOperationResult(). Afterwards
 * cleanupRequest() or cleanupRequests() must be called to release what the request still holds.
 * Note that requestId is the long and operationId the int, so arguments must not be swapped.
 */
public interface WorkerAsyncProxyApi {

	/**
	 * Interrupts specified operation 
	 * 
	 * @param runId
	 * @param requestId
	 */
	public void interruptOperation(long runId, int requestId);
	
	/**
	 * Returns result of an asynchronous operation
	 * 
	 * @param runId
	 * @param requestId
	 * @throws TimeoutException 
	 * @throws IOException 
	 */
	public Object returnOperationResult(long runId, int requestId) throws TimeoutException, IOException;

	/**
	 * Releases all resources bound with specified requestId
	 * 
	 * @param runId
	 * @param requestId
	 */
	public void cleanupRequest(long runId, int requestId);
	
	/**
	 * Releases all resources bound with specified runId
	 * 
	 * @param runId
	 */
	public void cleanupRequests(long runId);

}
