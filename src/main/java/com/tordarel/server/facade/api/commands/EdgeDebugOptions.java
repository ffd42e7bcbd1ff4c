package com.tordarel.server.facade.api.commands;

import com.tordarel.server.persistent.Sandbox;

import java.io.Serializable;
import java.util.Arrays;

/**
 * What debug data of an edge to read: the edge of a job run (written by the writer run, read by the
 * reader run, which differ for edges between a parent and a child job), the range of records, a
 * filter expression and the fields to return (empty: all).
 */
public final class EdgeDebugOptions implements Serializable {

	private static final long serialVersionUID = -3196207219811208871L;

	private final Sandbox sandbox;
	private final String graphPath;
	private final long writerRunId;
	private final long readerRunId;
	private final String edgeID;
	private final int startRecord;
	private final int recordCount;
	private final String filterExpression;
	private final String[] fieldSelection;

	public EdgeDebugOptions(Sandbox sandbox, String graphPath, long writerRunId, long readerRunId, String edgeID, int startRecord,
			int recordCount, String filterExpression, String... fieldSelection) {
		this.sandbox = sandbox;
		this.graphPath = graphPath;
		this.writerRunId = writerRunId;
		this.readerRunId = readerRunId;
		this.edgeID = edgeID;
		this.startRecord = startRecord;
		this.recordCount = recordCount;
		this.filterExpression = filterExpression;
		// An explicit null becomes an empty array, which means all fields, so toString and
		// getFieldSelection never meet null. Any other array is stored as passed.
		this.fieldSelection = fieldSelection == null ? new String[0] : fieldSelection;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public long getWriterRunId() {
		return writerRunId;
	}

	public long getReaderRunId() {
		return readerRunId;
	}

	public String getEdgeID() {
		return edgeID;
	}

	public int getStartRecord() {
		return startRecord;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public String[] getFieldSelection() {
		// Returns a copy, so changes by the caller do not reach the stored selection.
		return fieldSelection.clone();
	}

	@Override
	public String toString() {
		// E.g. "EdgeDebugOptions[g.grf, edge E1, writer #5, reader #7, records 0+100]"; the filter
		// and fields parts appear only when a filter is set or fields are selected.
		return "EdgeDebugOptions[" + graphPath + ", edge " + edgeID + ", writer #" + writerRunId + ", reader #" + readerRunId + ", records "
				+ startRecord + "+" + recordCount + (filterExpression == null ? "" : ", filter " + filterExpression)
				+ (fieldSelection.length == 0 ? "" : ", fields " + Arrays.toString(fieldSelection)) + "]";
	}
}
