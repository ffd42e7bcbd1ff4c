package com.tordarel.server.facade.api.listing;

import java.io.Serializable;
import com.tordarel.server.logging.LogType;

import java.time.LocalDateTime;

/**
 * Which server log records to read: of a node, of a kind, since a time; null fields do not restrict.
 */
public class LogFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null means records of every node.
	 */
	private String nodeId;
	/** the kind of log (e.g. COMMON) */
	private LogType logType;
	/** only records logged after */
	private LocalDateTime since;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public LogType getLogType() {
		return logType;
	}

	public void setLogType(LogType logType) {
		this.logType = logType;
	}

	public LocalDateTime getSince() {
		return since;
	}

	public void setSince(LocalDateTime since) {
		this.since = since;
	}

	@Override
	public String toString() {
		return "LogFilter[" + "nodeId=" + nodeId + ", " + "logType=" + logType + ", " + "since=" + since + "]";
	}
}
