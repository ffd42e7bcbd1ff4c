/*
 * Holds the state of one graph run on one node. The run id, node id and worker plan are fixed when
 * the handle is built, while the cancelled flag, exit code, finished flag and final run record are
 * set later through setters. The final run record is transient, so it is not kept when the handle
 * is serialized. toString renders the handle as runId@nodeId, e.g. 42@node1.
 */
package com.tordarel.server.authority;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;

import java.io.Serializable;

public class GraphRunHandle implements Serializable {

	private static final long serialVersionUID = -7857634415382262950L;
	
	private final long runId;
	private final WorkerPlan plan;
	private final String nodeId;
	
	private boolean cancelled;
	/**
	 * Null until setExitCode is called; a boxed Integer, so callers must check for null before
	 * unboxing.
	 */
	private Integer exitCode;
	private boolean finished;
	private transient RunRecord finalRunRecord;
	
	public GraphRunHandle(long runId, String nodeId, WorkerPlan plan) {
		this.runId = runId;
		this.nodeId = nodeId;
		this.plan = plan;
	}
	
	public WorkerPlan getPlan() {
		return plan;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public Integer getExitCode() {
		return exitCode;
	}

	public void setExitCode(Integer exitCode) {
		this.exitCode = exitCode;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getRunId() {
		return runId;
	}

	public String getNodeId() {
		return nodeId;
	}
	
	public void setFinalRunRecord(RunRecord finalRunRecord) {
		this.finalRunRecord = finalRunRecord;
	}
	
	public RunRecord getFinalRunRecord() {
		return finalRunRecord;
	}

	@Override
	public String toString() {
		return runId + "@" + nodeId;
	}
	
}
