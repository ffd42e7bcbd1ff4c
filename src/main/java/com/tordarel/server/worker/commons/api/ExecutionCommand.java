/*
 * Bundles what a worker needs to run its share of a graph: the base runtime context, the master's
 * plan, optional mini graph options and a persistentRecord flag. The constructor sets all four and
 * each setter can replace one afterwards. Because the object is Java-serialized as a whole, every
 * field's type must itself be serializable.
 */
package com.tordarel.server.worker.commons.api;

import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;

import java.io.Serializable;

import org.jetel.graph.runtime.GraphRuntimeContext;

/**
 * DTO for submitter when running graph.
 *
 */
public class ExecutionCommand implements Serializable {

	private static final long SERIAL_VERSION = 1L;
	/*Base runtime context*/
	private GraphRuntimeContext runtimeContext;
	/*Master generated plan for graph execution.*/
	private WorkerPlan workerPlan;
	
	/*Mini graph data to be computed, if necessary*/
	private MiniGraphOptions miniGraphOptions;
	
	private boolean persistentRecord;
	
	
	/**
	 * The argument miniGraphData is stored in miniGraphOptions; nothing is validated, so a null
	 * plan or null options are kept exactly as given.
	 */
	public ExecutionCommand(GraphRuntimeContext runtimeContext, WorkerPlan workerPlan, MiniGraphOptions miniGraphData, boolean persistentRecord) {
		super();
		this.runtimeContext = runtimeContext;
		this.workerPlan = workerPlan;
		this.miniGraphOptions = miniGraphData;
		this.persistentRecord = persistentRecord;
	}
	
	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}
	public void setRuntimeContext(GraphRuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}
	public WorkerPlan getWorkerPlan() {
		return workerPlan;
	}
	public void setWorkerPlan(WorkerPlan workerPlan) {
		this.workerPlan = workerPlan;
	}
	public MiniGraphOptions getMiniGraphOptions() {
		return miniGraphOptions;
	}
	public void setMiniGraphOptions(MiniGraphOptions miniGraphOptions) {
		this.miniGraphOptions = miniGraphOptions;
	}
	public boolean isPersistentRecord() {
		return persistentRecord;
	}
	public void setPersistentRecord(boolean persistentRecord) {
		this.persistentRecord = persistentRecord;
	}

}
