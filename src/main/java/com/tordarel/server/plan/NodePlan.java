/*
 * Holds one node's plan within a graph: per-phase settings keyed by phase number, string
 * properties, an ordered node list and the IDs of nodes it depends on. addPhase registers a phase,
 * and the phase queries look it up by the same number, so a phase must be added before it is
 * queried.
 */
package com.tordarel.server.plan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodePlan implements Serializable {
	private static final long SERIAL_VERSION_UID = 7784338578402621421L;
	private String graphId;
	private String nodeId;
	
	/**
	 * Per-phase record; its fields keep these defaults only until addPhase sets all four.
	 */
	public class PhasePlan implements Serializable {
		private static final long PHASE_SERIAL_VERSION_UID = 1477683421441162963L;

		private int phaseNum = Integer.MIN_VALUE; 
		private boolean enabled = true;
		private int phaseIndex = Integer.MIN_VALUE;
		private boolean finalFlag = false;

		@Override
		public String toString() {
			return "PhasePlan#" + enabled + ":" + phaseNum + " index=" + phaseIndex + " " + finalFlag;
		}
	}
	
	/**
	 * Keyed by phaseNum; adding the same phase number again replaces the earlier entry.
	 */
	private Map<Integer, PhasePlan> phases = new HashMap<Integer,PhasePlan>(); 
	private Map<String, String> properties = new HashMap<String, String>();  
	private List<String> orderedNodes;
	private List<String> dependencies = new ArrayList<String>();

	public NodePlan(String graphId, String nodeId) {
		this.graphId = graphId;
		this.nodeId = nodeId;
	}

	public void putProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getGraphId() {
		return graphId;
	}

	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Throws NullPointerException if the phase was never added, since the map lookup then yields
	 * null; the two methods below behave the same way.
	 */
	public boolean isPhaseFinal(int phase) {
		return phases.get(phase).finalFlag; 
	}

	public int getPhaseIndex(int phase) {
		return phases.get(phase).phaseIndex; 
	}

	public boolean isPhaseEnabled(int phase) {
		return phases.get(phase).enabled; 
	}
	
	/**
	 * Returns the live map, so changes made by callers change this plan.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public List<String> getOrderedNodes() {
		return orderedNodes;
	}

	public void setOrderedNodes(List<String> orderedNodes) {
		this.orderedNodes = orderedNodes;
	}

	public boolean hasDependency(String nodeId) {
		return dependencies.contains(nodeId);
	}

	/**
	 * Duplicates are kept; hasDependency only checks membership.
	 */
	public void addDependencies(List<String> dependencies) {
		this.dependencies.addAll(dependencies);
	}

	/**
	 * The result follows the HashMap's iteration order, not phase order, and is empty when every
	 * phase is enabled.
	 */
	public List<Integer> getDisabledPhases() {
		List<Integer> disabledPhases = new ArrayList<Integer>();
		for (PhasePlan pplan : phases.values()) {
			if (!pplan.enabled)
				disabledPhases.add(pplan.phaseNum);
		}
		return disabledPhases;
	}

	public void addPhase(int phaseNum, int phaseIndex, boolean enabled, boolean finalFlag) {
		
		PhasePlan pplan = new PhasePlan();
		pplan.enabled = enabled;
		pplan.phaseNum = phaseNum;
		pplan.finalFlag = finalFlag;
		pplan.phaseIndex = phaseIndex;
		
		phases.put(phaseNum, pplan);
	}
}
