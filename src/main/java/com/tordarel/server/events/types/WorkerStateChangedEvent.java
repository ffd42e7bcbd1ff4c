/*
 * Records one transition of a named worker from a previous state to a new one, with the sequence
 * id of its process. The worker name is passed on as the trigger name, and the description and
 * toString render the transition as "previous -> new".
 */
package com.tordarel.server.events.types;

import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;

/**
 * Event about a change of the state of a worker.
 */
public class WorkerStateChangedEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 8913946987112266327L;

	private final String workerName;

	private final WorkerState previousState;

	private final WorkerState newState;

	/** sequence ID of the worker process in the previous state, {@code null} without process */
	private final Long processSeqId;

	public WorkerStateChangedEvent(String workerName, WorkerState previousState, WorkerState newState, Long processSeqId) {
		this.workerName = workerName;
		this.previousState = previousState;
		this.newState = newState;
		this.processSeqId = processSeqId;
		// The worker name is handed to the base event as the name of whoever triggered it.
		setTriggeredByName(workerName);
	}

	public String getWorkerName() {
		return workerName;
	}

	public WorkerState getPreviousState() {
		return previousState;
	}

	public WorkerState getNewState() {
		return newState;
	}

	public Long getProcessSeqId() {
		return processSeqId;
	}

	@Override
	public String getSourceDescription() {
		return "Worker " + workerName + ": " + previousState + " -> " + newState;
	}

	@Override
	public String toString() {
		// A missing process id prints as "null". For example, a worker w1 going from state A to
		// state B with no process gives "WorkerStateChangedEvent[w1, A -> B, process null]".
		return "WorkerStateChangedEvent[" + workerName + ", " + previousState + " -> " + newState + ", process " + processSeqId + "]";
	}
}
