// Stand-in for the ETL engine's snapshot of a run's tracking, taken from the graph and its phases.
package org.jetel.graph.runtime.jmx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.Phase;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;

public class GraphTrackingDetail implements GraphTracking, Serializable {

	private static final long serialVersionUID = 1L;

	private final long runId;
	private final String graphName;
	private final Result result;
	private final long startTime;
	private final long endTime;
	private final GraphError graphError;
	private final int runningPhaseNum;
	private final List<PhaseTrackingDetail> phases = new ArrayList<>();

	/**
	 * @param runningPhase the phase running now (or the last one that ran), null before the first
	 */
	public GraphTrackingDetail(long runId, TransformationGraph graph, Result result, long startTime, long endTime, GraphError graphError,
			Phase runningPhase) {
		this.runId = runId;
		this.graphName = graph == null ? null : graph.getName();
		this.result = result;
		this.startTime = startTime;
		this.endTime = endTime;
		this.graphError = graphError;
		if (graph != null) {
			for (Phase phase : graph.getPhases()) {
				phases.add(new PhaseTrackingDetail(this, phase));
			}
		}
		this.runningPhaseNum = runningPhase == null ? (phases.isEmpty() ? -1 : phases.get(0).getPhaseNum()) : runningPhase.getPhaseNum();
	}

	@Override
	public long getRunId() {
		return runId;
	}

	@Override
	public String getGraphName() {
		return graphName;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public long getExecutionTime() {
		if (startTime <= 0) {
			return 0;
		}
		return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
	}

	@Override
	public GraphError getGraphError() {
		return graphError;
	}

	@Override
	public PhaseTracking[] getPhaseTracking() {
		return phases.toArray(new PhaseTracking[0]);
	}

	@Override
	public PhaseTracking getPhaseTracking(int phaseNum) {
		for (PhaseTrackingDetail phase : phases) {
			if (phase.getPhaseNum() == phaseNum) {
				return phase;
			}
		}
		return null;
	}

	@Override
	public PhaseTracking getRunningPhaseTracking() {
		return getPhaseTracking(runningPhaseNum);
	}

	@Override
	public String toString() {
		return "GraphTracking[runId=" + runId + ", graph=" + graphName + ", result=" + result + "]";
	}
}
