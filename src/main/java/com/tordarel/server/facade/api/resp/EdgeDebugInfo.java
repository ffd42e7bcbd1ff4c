package com.tordarel.server.facade.api.resp;

import java.io.Serializable;

/**
 * Whether debug data of an edge of a job run are available and where: the run (and node) that
 * wrote them and the run (and node) that read them; for an edge between a parent and a child job
 * the two differ.
 */
public class EdgeDebugInfo implements Serializable {

	private static final long serialVersionUID = 7712349402581906634L;

	/**
	 * Run IDs stay 0 until set.
	 */
	private long writerRunId;
	private String writerNodeId;
	private long readerRunId;
	private String readerNodeId;
	private String edgeId;
	private boolean available;

	public long getWriterRunId() {
		return writerRunId;
	}

	public void setWriterRunId(long writerRunId) {
		this.writerRunId = writerRunId;
	}

	public String getWriterNodeId() {
		return writerNodeId;
	}

	public void setWriterNodeId(String writerNodeId) {
		this.writerNodeId = writerNodeId;
	}

	public long getReaderRunId() {
		return readerRunId;
	}

	public void setReaderRunId(long readerRunId) {
		this.readerRunId = readerRunId;
	}

	public String getReaderNodeId() {
		return readerNodeId;
	}

	public void setReaderNodeId(String readerNodeId) {
		this.readerNodeId = readerNodeId;
	}

	public String getEdgeId() {
		return edgeId;
	}

	public void setEdgeId(String edgeId) {
		this.edgeId = edgeId;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public String toString() {
		// Example: "EdgeDebugInfo[e1, writer #5@n1, reader #7@n2, available]". ", available"
		// appears only when the flag is true.
		return "EdgeDebugInfo[" + edgeId + ", writer #" + writerRunId + "@" + writerNodeId + ", reader #" + readerRunId + "@" + readerNodeId
				+ (available ? ", available" : "") + "]";
	}
}
