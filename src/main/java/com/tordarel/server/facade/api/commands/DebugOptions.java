/*
 * Holds the settings for a debugging run: a sandbox, a graph path, a window of records given by a
 * start index and a count, a filter expression and a graph replacement string. All six fields are
 * final and set once by the constructor, so an instance never changes after creation; the class is
 * abstract, so instances come from subclasses.
 */
package com.tordarel.server.facade.api.commands;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A class of the parameters necessary for debugging
 */
public abstract class DebugOptions implements IToStringComplete {
	
	private final Sandbox sandbox;
	private final String graphPath;
	private final int startRecord;
	private final int recordCount;
	private final String filterExpression;
	private final String graphReplacement;

	public DebugOptions(Sandbox sandbox, String graphPath, int startRecord, int recordCount, String filterExpression,
			String graphReplacement) {
		this.sandbox = sandbox;
		this.graphPath = graphPath;
		this.startRecord = startRecord;
		this.recordCount = recordCount;
		this.filterExpression = filterExpression;
		this.graphReplacement = graphReplacement;
	}
	
	public Sandbox getSandbox() {
		return sandbox;
	}

	public String getGraphPath() {
		return graphPath;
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

	public String getGraphReplacement() {
		return graphReplacement;
	}

	@Override
	public String toStringComplete() {
		// Builds a name=value listing of all six fields in declaration order, for full diagnostic
		// output.
		return new ToStringBuilder(this)
				.append("sandbox", sandbox)
				.append("graphPath", graphPath)
				.append("startRecord", startRecord)
				.append("recordCount", recordCount)
				.append("filterExpression", filterExpression)
				.append("graphReplacement", graphReplacement)
				.toString();
	}
}
