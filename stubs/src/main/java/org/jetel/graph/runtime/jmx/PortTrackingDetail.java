// Stand-in for the ETL engine's snapshot of a port's tracking, taken from its edge.
package org.jetel.graph.runtime.jmx;

import java.io.Serializable;

import org.jetel.graph.Edge;

public class PortTrackingDetail implements InputPortTracking, OutputPortTracking, Serializable {

	private static final long serialVersionUID = 1L;

	private final PortType type;
	private final int index;
	private final NodeTrackingDetail parent;
	private final long totalRecords;
	private final long totalBytes;
	private final int recordFlow;
	private final int byteFlow;
	private final int waitingRecords;

	PortTrackingDetail(NodeTrackingDetail parent, PortType type, int index, Edge edge, long elapsedMillis) {
		this.parent = parent;
		this.type = type;
		this.index = index;
		this.totalRecords = type == PortType.INPUT ? edge.getInputRecordCounter() : edge.getOutputRecordCounter();
		this.totalBytes = edge.getOutputByteCounter();
		long seconds = Math.max(1, elapsedMillis / 1000);
		this.recordFlow = (int) (totalRecords / seconds);
		this.byteFlow = (int) (totalBytes / seconds);
		this.waitingRecords = edge.getBufferedRecords();
	}

	@Override
	public PortType getType() {
		return type;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public NodeTracking getParentNodeTracking() {
		return parent;
	}

	@Override
	public int getByteFlow() {
		return byteFlow;
	}

	@Override
	public int getRecordFlow() {
		return recordFlow;
	}

	/**
	 * Peak is just the flow computed in the constructor here; the engine keeps the highest flow
	 * seen over the run.
	 */
	@Override
	public int getBytePeak() {
		return byteFlow;
	}

	@Override
	public int getRecordPeak() {
		return recordFlow;
	}

	@Override
	public long getTotalBytes() {
		return totalBytes;
	}

	@Override
	public long getTotalRecords() {
		return totalRecords;
	}

	@Override
	public int getWaitingRecords() {
		return waitingRecords;
	}

	@Override
	public int getAverageWaitingRecords() {
		return waitingRecords;
	}

	/**
	 * Fixed 0 in this stub; the engine reports the edge's memory use.
	 */
	@Override
	public int getUsedMemory() {
		return 0;
	}

	@Override
	public long getRemoteRunId() {
		return 0;
	}

	@Override
	public long getReaderWaitingTime() {
		return 0;
	}

	@Override
	public long getWriterWaitingTime() {
		return 0;
	}
}
