package com.tordarel.server.worker;

import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

/**
 * Representation of the worker node from the server (= master) point of view.<br>
 * Serves as the API to the worker from all components on the server.
 * 
 */
public interface WorkerInstance {

	/**
	 * Lifecycle methods return the resulting WorkerLifeCycleImpl.WorkerState, so callers can check
	 * the outcome without a second call.
	 */
	WorkerLifeCycleImpl.WorkerState getState();
	
	WorkerLifeCycleImpl.WorkerState getRunningState();

	WorkerLifeCycleImpl.WorkerState failWith(Throwable t);

	void destroy();

	WorkerLifeCycleImpl.WorkerState activateForUser(User homeUser);

	WorkerLifeCycleImpl.WorkerState getStoppedState();

	void handleHeartbeat(Heartbeat heartbeat);

	WorkerStatus getStatus();
	/**
	 * The current process sequence ID of the worker node.
	 * @throws IllegalStateException if the sequence ID is not yet or no longer available
	 */
	long getProcessSeqId() throws IllegalStateException;

	boolean isReady();

	boolean isConnected();

	boolean isSuspended();

	void suspend();

	String getName();

	void resume();

}
