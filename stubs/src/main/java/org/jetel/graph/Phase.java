// Stand-in for the ETL engine's phase of a graph: the components run together; phases run one after another in the order
// of their numbers.
package org.jetel.graph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetel.exception.GraphConfigurationException;

public class Phase extends GraphElement implements Comparable<Phase> {

	private final int phaseNum;
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final Map<String, Edge> edges = new LinkedHashMap<>();
	private volatile Result result = Result.N_A;
	private volatile long startTime;
	private volatile long endTime;

	public Phase(int phaseNum) {
		super(String.valueOf(phaseNum));
		this.phaseNum = phaseNum;
	}

	/** The label of a phase number as shown to users. */
	public static String getPhaseLabel(int phaseNum) {
		return phaseNum == Integer.MAX_VALUE ? "last" : String.valueOf(phaseNum);
	}

	public int getPhaseNum() {
		return phaseNum;
	}

	public String getLabel() {
		return getPhaseLabel(phaseNum);
	}

	public void addNode(Node node) throws GraphConfigurationException {
		if (node == null) {
			throw new GraphConfigurationException("Phase " + phaseNum + ": null component");
		}
		Node existing = nodes.get(node.getId());
		if (existing != null && existing != node) {
			throw new GraphConfigurationException("Phase " + phaseNum + ": duplicate component id " + node.getId());
		}
		nodes.put(node.getId(), node);
		node.setPhase(this);
	}

	public void addAllNodes(List<? extends Node> nodesToAdd) throws GraphConfigurationException {
		for (Node node : nodesToAdd) {
			addNode(node);
		}
	}

	public void deleteNode(Node node) {
		if (nodes.remove(node.getId()) != null) {
			node.setPhase(null);
		}
	}

	void addEdge(Edge edge) {
		edges.put(edge.getId(), edge);
	}

	public void deleteEdge(Edge edge) {
		edges.remove(edge.getId());
		if (getGraph() != null) {
			getGraph().removeEdge(edge);
		}
	}

	public Map<String, Node> getNodes() {
		return Collections.unmodifiableMap(nodes);
	}

	public Map<String, Edge> getEdges() {
		return Collections.unmodifiableMap(edges);
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public int compareTo(Phase other) {
		return Integer.compare(phaseNum, other.phaseNum);
	}
}
