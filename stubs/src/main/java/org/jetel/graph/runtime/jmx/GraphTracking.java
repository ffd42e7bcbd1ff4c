// Stand-in for the ETL engine's tracking of a run: its result, times, error and phases. Times are in milliseconds.
package org.jetel.graph.runtime.jmx;

import org.jetel.graph.Result;

public interface GraphTracking {

	long getRunId();

	String getGraphName();

	Result getResult();

	long getStartTime();

	long getEndTime();

	long getExecutionTime();

	GraphError getGraphError();

	PhaseTracking[] getPhaseTracking();

	PhaseTracking getPhaseTracking(int phaseNum);

	/** The phase running now, or the last one that ran. */
	PhaseTracking getRunningPhaseTracking();
}
