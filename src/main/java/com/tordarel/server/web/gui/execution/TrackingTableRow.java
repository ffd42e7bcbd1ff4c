/*
 * Holds one row of an execution tracking table. The row type says whether the row heads a phase,
 * heads a component or shows a port, and the matching phase, node or port is set alongside it. No
 * field is checked against the row type, so callers set the ones each row kind needs.
 */
package com.tordarel.server.web.gui.execution;

import com.tordarel.server.worker.commons.persistent.TrackingNode;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;
import com.tordarel.server.worker.commons.persistent.TrackingPort;

public class TrackingTableRow {
	
	public static enum RowType {
		PHASE_HEADER, COMPONENT_HEADER, PORT;
	}

	private RowType rowType;
	private TrackingPort port;
	private TrackingPhase phase;
	private TrackingNode node;

	public RowType getRowType() {
		return rowType;
	}

	public void setRowType(RowType rowType) {
		this.rowType = rowType;
	}
	
	public TrackingPhase getPhase() {
		return phase;
	}
	
	public void setPhase(TrackingPhase phase) {
		this.phase = phase;
	}
	
	public TrackingNode getNode() {
		return node;
	}
	
	public void setNode(TrackingNode node) {
		this.node = node;
	}
	
	public TrackingPort getPort() {
		return port;
	}
	
	public void setPort(TrackingPort port) {
		this.port = port;
	}
	
}
