// Stand-in for the ETL engine's tracking of one component of a run.
package org.jetel.graph.runtime.jmx;

import org.jetel.graph.Result;

public interface NodeTracking {

	String getNodeID();

	String getNodeName();

	String getNodeType();

	Result getResult();

	PhaseTracking getParentPhaseTracking();

	long getTotalCPUTime();

	long getTotalUserTime();

	float getUsageCPU();

	float getPeakUsageCPU();

	float getUsageUser();

	float getPeakUsageUser();

	long getLifetimeMemoryAllocation();

	InputPortTracking[] getInputPortTracking();

	InputPortTracking getInputPortTracking(int portNumber);

	OutputPortTracking[] getOutputPortTracking();

	OutputPortTracking getOutputPortTracking(int portNumber);
}
