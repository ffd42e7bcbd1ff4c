// Stand-in for the ETL engine's tracking of one phase of a run. Times are in milliseconds.
package org.jetel.graph.runtime.jmx;

import org.jetel.graph.Result;

public interface PhaseTracking {

	int getPhaseNum();

	String getPhaseLabel();

	Result getResult();

	long getStartTime();

	long getEndTime();

	long getExecutionTime();

	long getMemoryUtilization();

	GraphTracking getParentGraphTracking();

	NodeTracking[] getNodeTracking();

	NodeTracking getNodeTracking(String nodeId);
}
