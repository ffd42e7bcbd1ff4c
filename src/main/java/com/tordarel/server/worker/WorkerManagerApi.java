package com.tordarel.server.worker;

import com.tordarel.server.worker.errors.WorkerNotAvailableException;

/**
 * The worker manager as implemented on a server node: the {@link WorkerManager} operations plus
 * the lookups of workers in a given state, which fail with {@link WorkerNotAvailableException}
 * when no such worker comes up in time.
 */
public interface WorkerManagerApi extends WorkerManager {

	/**
	 * @return the worker with the given ID
	 */
	WorkerInfo getWorkerById(long id) throws WorkerNotAvailableException;

	/**
	 * @return a running worker, waiting for one to come up for a while
	 */
	WorkerInfo getRunningWorker() throws WorkerNotAvailableException;

	/**
	 * @return a worker which is running or suspended (finishing its jobs before restart), waiting
	 *         for one for a while
	 */
	WorkerInfo getRunningOrSuspendedWorker() throws WorkerNotAvailableException;

	/**
	 * Stops all workers of this node.
	 */
	void destroy();
}
