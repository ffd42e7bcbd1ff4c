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
	 * @param requestId
	 * @param operationId
	 */
	public void interruptOperation(long requestId, int operationId);
	
	/**
	 * Returns result of an asynchronous operation
	 * 
	 * @param requestId
	 * @param operationId
	 * @throws TimeoutException 
	 * @throws IOException 
	 */
	public Object returnOperationResult(long requestId, int operationId) throws TimeoutException, IOException;

	/**
	 * Releases all resources bound with specified operationId
	 * 
	 * @param requestId
	 * @param operationId
	 */
	public void cleanupRequest(long requestId, int operationId);
	
	/**
	 * Releases all resources bound with specified requestId
	 * 
	 * @param requestId
	 */
	public void cleanupRequests(long requestId);

}
