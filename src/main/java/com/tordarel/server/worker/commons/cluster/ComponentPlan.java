package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;

import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;

/**
 * One instance of a component in a worker's part of a distributed job: the component, the index
 * of this instance and the number of instances (cardinality). The remote edges of the instance are
 * registered with the worker plan.
 */
public class ComponentPlan implements Serializable {

	private static final long serialVersionUID = -2146606337367398213L;

	private final WorkerPlan workerPlan;
	private final String componentId;
	private final int index;
	private final int cardinality;

	/**
	 * The constructor is package-private, so plans are created only within this package. Index and
	 * cardinality are stored without range checks.
	 */
	ComponentPlan(WorkerPlan workerPlan, String componentId, int index, int cardinality) {
		this.workerPlan = workerPlan;
		this.componentId = componentId;
		this.index = index;
		this.cardinality = cardinality;
	}

	public String getComponentId() {
		return componentId;
	}

	/**
	 * @return index of this instance among the instances of the component, from 0
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return number of instances of the component in the whole job
	 */
	public int getCardinality() {
		return cardinality;
	}

	/**
	 * Registers an input edge of the component written by another worker.
	 */
	public RemoteEdge addInputRemoteEdge(int slot, String edgeId, int portNumber, WorkerId remoteWorkerId, int phaseNumber) {
		// The worker plan keeps the edge, not this component plan, so all remote edges of a worker
		// are collected in one place. Whatever addRemoteEdge returns is passed back unchanged.
		return workerPlan.addRemoteEdge(new RemoteEdge(edgeId, slot, portNumber, remoteWorkerId, phaseNumber, RemoteEdge.Direction.INPUT));
	}

	public RemoteEdge addInputRemoteEdge(int slot, InputPort inputPort, WorkerId remoteWorkerId, int phaseNumber) {
		// The port must have an edge attached, because the edge ID and the port number are taken
		// from it.
		return addInputRemoteEdge(slot, inputPort.getEdge().getId(), inputPort.getInputPortNumber(), remoteWorkerId, phaseNumber);
	}

	/**
	 * Registers an output edge of the component read by another worker.
	 */
	public RemoteEdge addOutputRemoteEdge(int slot, String edgeId, int portNumber, WorkerId remoteWorkerId, int phaseNumber) {
		return workerPlan.addRemoteEdge(new RemoteEdge(edgeId, slot, portNumber, remoteWorkerId, phaseNumber, RemoteEdge.Direction.OUTPUT));
	}

	/**
	 * Registers an output edge read by another worker, in the phase of the writing component.
	 */
	public RemoteEdge addOutputRemoteEdge(int slot, OutputPort outputPort, WorkerId remoteWorkerId) {
		Node writer = outputPort.getEdge() != null ? outputPort.getEdge().getWriter() : null;
		// Phase 0 is used when the edge has no writer or the writer has no phase set.
		int phase = writer != null && writer.getPhase() != null ? writer.getPhaseNum() : 0;
		return addOutputRemoteEdge(slot, outputPort.getEdge().getId(), outputPort.getOutputPortNumber(), remoteWorkerId, phase);
	}

	@Override
	public String toString() {
		// Instance 1 of 4 instances of component X prints "X[1/4]".
		return componentId + "[" + index + "/" + cardinality + "]";
	}
}
