package com.tordarel.server.worker.commons.cluster;

import java.io.Serializable;

/**
 * An edge of a worker's part of a distributed job whose other end lies in another worker. Both
 * worker graphs keep the edge under its ID ({@link #getUniqueEdgeId()}); the slot tells apart the
 * several remote connections a partitioned edge can have.
 */
public class RemoteEdge implements Serializable {

	/**
	 * Keep this value unchanged so that serialized instances stay readable.
	 */
	private static final long serialVersionUID = -6423017416418211207L;

	/** whether this worker reads (input) or writes (output) the edge */
	public enum Direction {
		INPUT, OUTPUT
	}

	private final String edgeId;
	private final int slot;
	private final int portNumber;
	private final WorkerId remoteWorkerId;
	private final int phaseNumber;
	private final Direction direction;

	/**
	 * Nothing is validated, so direction and remoteWorkerId may be null.
	 */
	public RemoteEdge(String edgeId, int slot, int portNumber, WorkerId remoteWorkerId, int phaseNumber, Direction direction) {
		this.edgeId = edgeId;
		this.slot = slot;
		this.portNumber = portNumber;
		this.remoteWorkerId = remoteWorkerId;
		this.phaseNumber = phaseNumber;
		this.direction = direction;
	}

	/**
	 * @return ID of the edge, shared by the worker graphs at both ends
	 */
	public String getUniqueEdgeId() {
		return edgeId;
	}

	/**
	 * @return the worker at the other end of the edge
	 */
	public WorkerId getRemoteWorkerId() {
		return remoteWorkerId;
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * @return number of the port of the local component, or the index of the remote instance for
	 *         fan-out and fan-in edges
	 */
	public int getPortNumber() {
		return portNumber;
	}

	public int getPhaseNumber() {
		return phaseNumber;
	}

	public Direction getDirection() {
		return direction;
	}

	@Override
	public String toString() {
		// Port and phase number are not printed, so two edges that differ only in those look the
		// same here.
		return "RemoteEdge[" + edgeId + " slot " + slot + " " + direction + " " + remoteWorkerId + "]";
	}
}
