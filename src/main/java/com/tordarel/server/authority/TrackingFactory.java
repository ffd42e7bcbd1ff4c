/*
 * Turns the runtime tracking data of a transformation job into a TrackingGraph tree of phases,
 * nodes and ports, and folds such trees into one. createGraph finds the job's run handle, fetches
 * its GraphTracking and passes it to buildGraph. buildGraph copies graph, phase, node and port
 * values level by level, with buildPort serving both input and output ports. mergeGraphs pairs
 * phases by phase number and uses mergePhases, mergeNode, findNode and findPort to add up or take
 * the larger of matching values. Merging changes the phases, nodes and ports of the first graph in
 * place.
 */
package com.tordarel.server.authority;

import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingGraphError;
import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;
import com.tordarel.server.worker.errors.WorkerRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.InputPortTracking;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.OutputPortTracking;
import org.jetel.graph.runtime.jmx.PhaseTracking;
import org.jetel.graph.runtime.jmx.PortTracking;
import org.jetel.graph.runtime.jmx.TrackingUtils;

/**
 * Builds {@link TrackingGraph} structures from {@link GraphTracking} data and merges them.
 */
public class TrackingFactory {

	static final Logger log = Logger.getLogger(TrackingFactory.class);

	/**
	 * Returns null when the run status is READY, ENQUEUED or N_A, when the job has no run handle,
	 * or when the handle throws WorkerRuntimeException. Any other exception is only logged;
	 * graphDetail then stays null, so buildGraph logs a warning and also returns null.
	 */
	public static TrackingGraph createGraph(TransformationJob job) {
		Result result = job.getRunRecord().getStatus();
		if (result == Result.READY || result == Result.ENQUEUED || result == Result.N_A) {
			// job is not started yet
			return null;
		}
		
		RunHandle rh = job.getRuntime();

		if (rh == null)
			return null;
		
		GraphTracking graphDetail = null;

		try {
			graphDetail = rh.getGraphTracking();
		} catch (WorkerRuntimeException e) {
			//graph detail is not available
			log.debug("Cannot get graph tracking: " + e.getMessage());
			return null;
		} catch (Exception e) {
			log.error("Cannot get graph tracking: " + e.getMessage());
		}

		// The node id is taken from the job's run record, not from the tracking data.
		return buildGraph(graphDetail, job.getRunRecord().getNodeId());
	}

	/**
	 * Returns null when graphDetail or its result is null. Otherwise each phase, node and port in
	 * graphDetail gets a new tracking object, which is added to its parent in the order the source
	 * lists give. Every time value goes through TrackingUtils.convertTime with
	 * TimeUnit.MILLISECONDS.
	 */
	public static TrackingGraph buildGraph(GraphTracking graphDetail, String nodeId) {
		TrackingGraph structure = new TrackingGraph();
		if (graphDetail == null) {
			log.warn(TrackingFactory.class.getSimpleName() + ": cannot create tracking structure; graphDetail is null");
			return null;
		} else if (graphDetail.getResult() == null) {
			log.warn(TrackingFactory.class.getSimpleName() + ": cannot create tracking structure; graphDetail.getResult() is null");
			return null;
		}

		// The status is stored as the enum constant's name, e.g. Result.ERROR becomes the string
		// "ERROR".
		structure.setFinalStatus(graphDetail.getResult().name());
		structure.setGraphName(graphDetail.getGraphName());
	    structure.setNodeId(nodeId);
		structure.setRunId(graphDetail.getRunId());
		structure.setExecTime(TrackingUtils.convertTime(graphDetail.getExecutionTime(),TimeUnit.MILLISECONDS));
		structure.setStartTime(TrackingUtils.convertTime(graphDetail.getStartTime(),TimeUnit.MILLISECONDS));
		structure.setEndTime(TrackingUtils.convertTime(graphDetail.getEndTime(),TimeUnit.MILLISECONDS));

		// Without a graph error, the structure's graph error is simply left unset.
		if (graphDetail.getGraphError() != null) {
			GraphError graphError = graphDetail.getGraphError();
			TrackingGraphError trackingError = new TrackingGraphError();
			trackingError.setErrorMessage(graphError.getErrorMessage());
			trackingError.setCauseException(graphError.getCauseException());
			trackingError.setCauseGraphElementId(graphError.getCauseGraphElementId());
			trackingError.setCauseException(graphError.getCauseException());
			structure.setGraphError(trackingError);
		}
		// set tracking phase
		for (PhaseTracking phaseDetail : graphDetail.getPhaseTracking()) {
			TrackingPhase trackingPhase = new TrackingPhase();
			trackingPhase.setPhaseNum(phaseDetail.getPhaseNum());
			trackingPhase.setExecutionTime(TrackingUtils.convertTime(phaseDetail.getExecutionTime(),TimeUnit.MILLISECONDS));
			trackingPhase.setStartTime(TrackingUtils.convertTime(phaseDetail.getStartTime(),TimeUnit.MILLISECONDS));
			trackingPhase.setEndTime(TrackingUtils.convertTime(phaseDetail.getEndTime(),TimeUnit.MILLISECONDS));
			trackingPhase.setResult(phaseDetail.getResult());
			trackingPhase.setMemoryUtilization(phaseDetail.getMemoryUtilization());

			//set tracking node
			for (NodeTracking nodeDetail : phaseDetail.getNodeTracking()) {
				TrackingNode trackingNode = new TrackingNode();
				trackingNode.setNodeID(nodeDetail.getNodeID());
				trackingNode.setNodeName(nodeDetail.getNodeName());
				trackingNode.setNodeType(nodeDetail.getNodeType());
				trackingNode.setUsageCPU(nodeDetail.getUsageCPU());
				trackingNode.setUsageUser(nodeDetail.getUsageUser());
				trackingNode.setPeakUsageCPU(nodeDetail.getPeakUsageCPU());
				trackingNode.setPeakUsageUser(nodeDetail.getPeakUsageUser());
				trackingNode.setTotalCPUTime(nodeDetail.getTotalCPUTime());
				trackingNode.setTotalUserTime(nodeDetail.getTotalUserTime());
				trackingNode.setLifetimeMemoryAllocation(nodeDetail.getLifetimeMemoryAllocation());
				trackingNode.setResult(nodeDetail.getResult());

				//set tracking port - inputs
				InputPortTracking[] inputs = nodeDetail.getInputPortTracking();
				// Input ports are added before output ports, so each node's port list starts with
				// its inputs.
				for (InputPortTracking inputDetail : inputs) {
					TrackingPort trackingPort = buildPort(inputDetail);
					trackingNode.addTrackingPort(trackingPort);
				}
				//set tracking port - outputs
				OutputPortTracking[] outputs = nodeDetail.getOutputPortTracking();
				for (OutputPortTracking outputDetail : outputs) {
					TrackingPort trackingPort = buildPort(outputDetail);
					trackingNode.addTrackingPort(trackingPort);
				}
				trackingPhase.addTrackingNode(trackingNode);
			}
			structure.addTrackingPhase(trackingPhase);
		}
		return structure;
	}

	/**
	 * Copies the values that input and output ports share. The waiting time is the reader waiting
	 * time for an InputPortTracking and the writer waiting time otherwise, so any other port given
	 * here must be an OutputPortTracking.
	 */
	private static TrackingPort buildPort(PortTracking portDetail) {
		TrackingPort trackingPort = new TrackingPort();
		trackingPort.setType(portDetail.getType().getId());
		trackingPort.setIndex(portDetail.getIndex());
		trackingPort.setByteFlow(portDetail.getByteFlow());
		trackingPort.setRecordFlow(portDetail.getRecordFlow());
		trackingPort.setBytePeak(portDetail.getBytePeak());
		trackingPort.setRecordPeak(portDetail.getRecordPeak());
		trackingPort.setTotalBytes(portDetail.getTotalBytes());
		trackingPort.setTotalRecords(portDetail.getTotalRecords());
		trackingPort.setWaitingRecords(portDetail.getWaitingRecords());
		trackingPort.setAverageWaitingRecords(portDetail.getAverageWaitingRecords());
		trackingPort.setUsedMemory(portDetail.getUsedMemory());
		if (portDetail instanceof InputPortTracking) {
			trackingPort.setWaitingTime(((InputPortTracking) portDetail).getReaderWaitingTime());
		} else {
			trackingPort.setWaitingTime(((OutputPortTracking) portDetail).getWriterWaitingTime());
		}
		trackingPort.setRemoteRunId(portDetail.getRemoteRunId());
		return trackingPort;
	}

	/**
	 * Parameter newTracking is merged into parameter sumTracking.
	 * No new independent object is created, newTracking is just merged into existing sumTracking.
	 */
	public static TrackingGraph mergeGraphs(TrackingGraph sumTracking, TrackingGraph newTracking) {
		// A null newTracking leaves sumTracking unchanged. As a precondition, when sumTracking has
		// phases, newTracking's phase list is read inside the first loop without a null check.
		// Only the graph's execution time is merged, as the larger of the two; sumTracking keeps
		// its status, start and end times.
		if (newTracking == null) {
			log.warn("Tracking data for aggregation is null!");
			return sumTracking;
		}

		//set max execution time
		sumTracking.setExecTime(Math.max(sumTracking.getExecTime(), newTracking.getExecTime()));

		// Both phase lists are walked like two sorted lists, assumed ordered by phase number, and
		// tmpMerge collects the result in that order.
		List<TrackingPhase> tmpMerge = new ArrayList<TrackingPhase>();

		//prepare counter
		int index2 = 0;
		// When sumTracking has no phase list, the result holds copies of the phases of newTracking.
		if (sumTracking.getTrackingPhases() != null) {
			// i advances through sumTracking and index2 through newTracking. Example: sum phases
			// [0,2] and new [1,2,3]. 0<1 adds sum phase 0; 2>1 adds a copy of new phase 1; 2==2
			// merges both; the tail loop then adds a copy of new phase 3, giving [0,1,2,3].
			for (int i = 0; i < sumTracking.getTrackingPhases().size();) {
				TrackingPhase tp1 = sumTracking.getTrackingPhases().get(i);

				// Once newTracking has no phases left, the remaining sumTracking phases are kept
				// as they are.
				if (newTracking.getTrackingPhases().size() <= index2) {
					//new tracking structure hasn't phase on this phase number (it is set in sum tracking)
					i++;
					tmpMerge.add(tp1);
				} else {
					TrackingPhase tp2 = newTracking.getTrackingPhases().get(index2);
					if (tp1.getPhaseNum() == tp2.getPhaseNum()) {
						//both has the same phase number
						i++;
						index2++;
						tmpMerge.add(mergePhases(tp1, tp2));
					} else if (tp1.getPhaseNum() > tp2.getPhaseNum()) {
						//new tracking has older phase
						index2++;
						// Phases from newTracking enter the result through createCopy, while
						// phases from sumTracking are added as the same objects.
						tmpMerge.add(tp2.createCopy());
					} else if (tp1.getPhaseNum() < tp2.getPhaseNum()) {
						//sum tracking has older phase
						i++;
						tmpMerge.add(tp1);
					}
				}
			}
		}
		// phases of newTracking beyond the last phase of sumTracking are added as copies
		if (newTracking.getTrackingPhases() != null) {
			for (; index2 < newTracking.getTrackingPhases().size(); index2++) {
				tmpMerge.add(newTracking.getTrackingPhases().get(index2).createCopy());
			}
		}

		// The old phase list of sumTracking is replaced, and the same sumTracking object is
		// returned.
		sumTracking.setTrackingPhases(tmpMerge);
		return sumTracking;
	}

	/**
	 * Changes and returns phase1. Its execution time becomes the larger of the two and its memory
	 * utilization the sum, e.g. 30 and 50 give 80. Each node of phase2 is matched to a phase1 node
	 * by node ID.
	 */
	private static TrackingPhase mergePhases(TrackingPhase phase1, TrackingPhase phase2) {
		//set phase data
		phase1.setExecutionTime(Math.max(phase1.getExecutionTime(), phase2.getExecutionTime()));
		phase1.setMemoryUtilization(phase1.getMemoryUtilization() + phase2.getMemoryUtilization());

		//add all nodes
		List<TrackingNode> nodeTracking2 = phase2.getTrackingNodes();
		// With no nodes in phase2, only the time and memory values are merged.
		if (nodeTracking2 == null) {
			return phase1;
		}
		for (int j = 0; j < nodeTracking2.size(); j++) {
			TrackingNode nt2 = nodeTracking2.get(j);
			// Unmatched nodes are copied, attached to phase1 and put at the front of its list,
			// where findNode also finds them. So if phase2 holds the same node ID twice, the
			// second is merged into the copy of the first.
			TrackingNode nt1 = findNode(phase1.getTrackingNodes(), nt2.getNodeID());
			if (nt1 == null) {
				//node does not exist in sum tracking -> add a copy of it to the phase
				TrackingNode copy = nt2.createCopy();
				copy.setTrackingPhase(phase1);
				phase1.getTrackingNodes().add(0, copy);
			} else {
				//nodes with tracking nt1 and nt2 should be merged
				mergeNode(nt1, nt2);
			}
		}
		return phase1;
	}

	/**
	 * Linear search that returns the first node with the given ID, or null. nodeID must not be
	 * null because equals is called on it, and the list must not be null either.
	 */
	private static TrackingNode findNode(List<TrackingNode> nodes, String nodeID) {
		for (TrackingNode node : nodes) {
			if (nodeID.equals(node.getNodeID())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Peak CPU usage, CPU and user times, current usages and lifetime memory allocation are added,
	 * while peak user usage takes the larger value, e.g. 0.4 and 0.7 give 0.7. node1 becomes ERROR
	 * only when node2 is ERROR. An ERROR already on node1 is therefore kept, and no other result
	 * of node2 overrides node1.
	 */
	private static void mergeNode(TrackingNode node1, TrackingNode node2) {
		node1.setPeakUsageCPU(node1.getPeakUsageCPU() + node2.getPeakUsageCPU());
		node1.setPeakUsageUser(Math.max(node1.getPeakUsageUser(), node2.getPeakUsageUser()));

		// node2's result must not be null, since equals is called on it.
		if (node2.getResult().equals(Result.ERROR)) {
			node1.setResult(node2.getResult());
		}

		node1.setTotalCPUTime(node1.getTotalCPUTime() + node2.getTotalCPUTime());
		node1.setTotalUserTime(node1.getTotalUserTime() + node2.getTotalUserTime());
		node1.setUsageCPU(node1.getUsageCPU() + node2.getUsageCPU());
		node1.setUsageUser(node1.getUsageUser() + node2.getUsageUser());

		node1.setLifetimeMemoryAllocation(node1.getLifetimeMemoryAllocation() + node2.getLifetimeMemoryAllocation());

		//add tracking ports
		List<TrackingPort> trackingPorts2 = node2.getTrackingPorts();
		if (trackingPorts2 != null) {
			for (int k = 0; k < trackingPorts2.size(); k++) {
				TrackingPort tp2 = trackingPorts2.get(k);
				// find port on node1 that has the same type and index as tp2
				TrackingPort tp1 = findPort(node1.getTrackingPorts(), tp2.getType(), tp2.getIndex());
				if (tp1 == null) {
					//port does not exist in sum tracking -> add port
					tp1 = tp2.createCopy();
					tp1.setTrackingNode(node1);
					node1.getTrackingPorts().add(0, tp1);  // add at the beginning
				} else {
					//set port data -> set sum

					tp1.setTotalBytes(tp1.getTotalBytes() + tp2.getTotalBytes());
					tp1.setTotalRecords(tp1.getTotalRecords() + tp2.getTotalRecords());

					tp1.setByteFlow(tp1.getByteFlow() + tp2.getByteFlow());
					tp1.setBytePeak(tp1.getBytePeak() + tp2.getBytePeak());
					tp1.setRecordFlow(tp1.getRecordFlow() + tp2.getRecordFlow());
					tp1.setRecordPeak(tp1.getRecordPeak() + tp2.getRecordPeak());
				}
			}
		}
	}

	// finds port with specified type and index
	private static TrackingPort findPort(List<TrackingPort> trackingPorts, PortTracking.PortType type, int index) {
		// The first match wins, so with duplicate type and index pairs only the first port is ever
		// merged into.
		for (TrackingPort port : trackingPorts) {
			if (port.getIndex() == index && port.getType().equals(type)) {
				return port;
			}
		}
		return null;
	}

}
