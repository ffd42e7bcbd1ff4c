package com.tordarel.server.worker.commons.cluster;

import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.Edge;
import org.jetel.graph.EdgeTypeEnum;
import org.jetel.graph.Node;
import org.jetel.graph.Phase;
import org.jetel.graph.TransformationGraph;

/**
 * Reduces a job graph to the part run by one worker of a distributed job.
 */
public final class WorkerPlanUtils {

	private WorkerPlanUtils() {
	}

	/**
	 * Tells the graph which cluster node it is analysed on, so that allocations relative to the
	 * local node resolve to it.
	 */
	public static void setLocalNode(TransformationGraph graph, String nodeId) {
		// Without a runtime context the node ID is not recorded anywhere.
		if (graph.getRuntimeContext() != null) {
			graph.getRuntimeContext().setClusterNodeId(nodeId);
		}
	}

	/**
	 * Removes from the graph all components the worker does not run and all edges with no end in
	 * the worker. Edges with one end in the worker are kept; their other end is reached through
	 * the remote edges of the plan.
	 * 
	 * @return the given graph, modified
	 */
	public static TransformationGraph createWorkerGraph(TransformationGraph graph, WorkerPlan workerPlan) {
		final List<Node> removedNodes = new ArrayList<>();
		// Nodes are only collected here and deleted after the edge pass, so edge ends can still be
		// matched against them.
		for (Phase phase : new ArrayList<>(graph.getPhases())) {
			for (Node node : new ArrayList<>(phase.getNodes().values())) {
				if (!workerPlan.getComponentPlans().containsKey(node.getId())) {
					removedNodes.add(node);
				}
			}
		}
		for (Edge edge : new ArrayList<>(graph.getEdges().values())) {
			// A missing end counts as outside the worker, so an edge is deleted only when neither
			// end is kept.
			final boolean writerRemoved = edge.getWriter() == null || removedNodes.contains(edge.getWriter());
			final boolean readerRemoved = edge.getReader() == null || removedNodes.contains(edge.getReader());
			if (writerRemoved && readerRemoved) {
				// Edges are deleted through their writer's phase; an edge with no writer has no
				// phase and stays in the graph.
				final Phase phase = edge.getWriter() != null ? edge.getWriter().getPhase() : null;
				if (phase != null) {
					phase.deleteEdge(edge);
				}
			}
		}
		// Nodes go after their edges so no kept edge points at a deleted node.
		for (Node node : removedNodes) {
			if (node.getPhase() != null) {
				node.getPhase().deleteNode(node);
			}
		}
		return graph;
	}

	/**
	 * Reduces the graph to the worker's part and sets the edge types analysed for the worker.
	 * Without a plan the graph is returned unchanged.
	 */
	public static TransformationGraph applyWorkerPlan(TransformationGraph graph, WorkerPlan workerPlan) {
		if (workerPlan == null) {
			return graph;
		}
		createWorkerGraph(graph, workerPlan);
		// Only edges that survived the reduction get a type; an edge with no analysed type keeps
		// the one it had.
		for (Edge edge : graph.getEdges().values()) {
			EdgeTypeEnum type = workerPlan.getEdgeType(edge.getId());
			if (type != null) {
				edge.setEdgeType(type);
			}
		}
		return graph;
	}
}
