// Stand-in for the ETL engine's management interface of the engine: the notifications about runs and the control of
// their watchdogs.
package org.jetel.graph.runtime.jmx;

import javax.management.NotificationEmitter;

import org.jetel.graph.dictionary.DictionaryValuesContainer;

public interface CloverJMXMBean extends NotificationEmitter {

	String MBEAN_NAME = "org.jetel.graph.runtime:type=CLOVERJMX";

	String GRAPH_STARTED = "clover.graph.started";
	String TRACKING_UPDATED = "clover.tracking.updated";
	String PHASE_FINISHED = "clover.phase.finished";
	String GRAPH_FINISHED = "clover.graph.finished";
	String GRAPH_ERROR = "clover.graph.error";
	String GRAPH_ABORTED = "clover.graph.aborted";
	String INIT_ERROR = "clover.init.error";

	void sendNotification(javax.management.Notification notification);

	/** Lets a run waiting after the given phase go on, with the dictionary to continue with. */
	void setApprovedPhaseNumber(long runId, int phaseNumber, DictionaryValuesContainer dictionary);

	/** Forgets a finished run. */
	void releaseJob(long runId);

	/** Forgets finished runs that nobody released within the retention time. */
	void cleanObsoleteWatchDogs();

	/** The tracking of a known run, or null. */
	GraphTracking getGraphTracking(long runId);

	/** Aborts a known run. */
	void abortGraphExecution(long runId);
}
