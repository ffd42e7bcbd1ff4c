/*
 * Keeps the extra runtime state of a job that starts child runs: the future and latch of its
 * asynchronously submitted start task, an abort request flag, and one listener that collects child
 * execution events. Every field is volatile, so a value set by one thread is seen by others
 * without locking. The listener is created and registered once by initChildrenEventCollector, and
 * that call also marks the run record as having children.
 */
package com.tordarel.server.job;

import com.tordarel.server.childevents.ChildGraphEventListener;
import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public abstract class AbstractParentRuntimeEnvironment extends AbstractRuntimeEnvironment {

    /** holds the start task future after asynchronous execution is submitted */
	private volatile Future<Response<RunRecord>> executionStartTaskFuture;
	/**
	 * Only stored and returned here; whoever sets the latch also decides when it is counted down.
	 */
	private volatile CountDownLatch executionStartTaskCompletionLatch;
	/**
	 * Read through isAbortRequestFlag; nothing in this class acts on it.
	 */
	private volatile boolean abortRequestFlag;
	
	private volatile ChildGraphEventListener childrenEventsCollector;

	protected AbstractParentRuntimeEnvironment(RuntimeEnvironmentCore core) {
		super(core);
	}

	public Future<Response<RunRecord>> getExecutionStartTaskFuture() {
		return executionStartTaskFuture;
	}
	public void setExecutionStartTaskFuture(Future<Response<RunRecord>> executionStartTaskFuture) {
		this.executionStartTaskFuture = executionStartTaskFuture;
	}
	public CountDownLatch getExecutionStartTaskCompletionLatch() {
		return executionStartTaskCompletionLatch;
	}
	public void setExecutionStartTaskCompletionLatch(CountDownLatch countDownLatch) {
		this.executionStartTaskCompletionLatch = countDownLatch;
	}
	
	/**
	 * Always throws UnsupportedOperationException, so a working update of child runs exists only
	 * where a subclass overrides this.
	 */
	public void updateChildRun(RunRecord runRecord, JobEventType jobEvent) {
		throw new UnsupportedOperationException();
	}
	
	public void initChildrenEventCollector(ServerEventNotificator serverEventNotificator) {
		// Check and create run under one lock, so concurrent calls register a single listener;
		// without it two threads could both see null and register two listeners, each receiving
		// every event.
		synchronized (this) {
			if (childrenEventsCollector == null){
				// register listener to monitor execution events of children
				childrenEventsCollector = new ChildGraphEventListener(this);
				
				// The same listener is registered for both cluster job events and local job server
				// events, so it sees child events from either source.
				serverEventNotificator.addServerEventListener(JobClusterEvent.class, childrenEventsCollector);
				
				serverEventNotificator.addServerEventListener(JobServerEvent.class, childrenEventsCollector);
			}
		}
		
		// Runs on every call, even when the listener already existed, and outside the lock.
		getRunRecord().setHasChildren(true);
	}
	
	public ChildGraphEventListener getChildrenEventsCollector() {
		return childrenEventsCollector;
	}
	public boolean isAbortRequestFlag() {
		return abortRequestFlag;
	}
	public void setAbortRequestFlag(boolean abortRequestFlag) {
		this.abortRequestFlag = abortRequestFlag;
	}
}
