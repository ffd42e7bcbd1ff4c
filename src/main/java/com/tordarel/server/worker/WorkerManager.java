package com.tordarel.server.worker;

import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.errors.WorkerShutdownException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.util.List;

/**
 * Central class for managing worker nodes state.
 */
public interface WorkerManager {

	void startManager();

	void handleError(Throwable t);

	WorkerInstance getWorker(long workerId) throws WorkerShutdownException;

	WorkerLifeCycleImpl.WorkerState createWorker(long workerId, User homeUser) throws WorkerShutdownException;

	WorkerInfo getWorkerState() throws WorkerShutdownException;
	/**
	 * Stops worker if it is running
	 * @param workerId the worker to stop
	 * @return Stopped state - post-condition
	 */
	WorkerLifeCycleImpl.WorkerState stopWorker(long workerId) throws WorkerShutdownException;
	
	/**
	 * Stops the worker if it is running and activate it again.
	 * @param workerId the worker to restart
	 * @return Running state - post-condition
	 */
	WorkerLifeCycleImpl.WorkerState restartWorker(long workerId) throws WorkerShutdownException;

	List<WorkerStatus> getWorkerStatuses();

	boolean isWorkerEnabled();

	void startWorkers();

	WorkerOperations getRemoteWorkerApi() throws WorkerShutdownException;

	WorkerOperations getLocalWorkerApi() throws WorkerShutdownException;

	boolean isCurrentProcessSeqId(long processSeqId);

	void stop();
	
}
