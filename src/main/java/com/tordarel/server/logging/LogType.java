package com.tordarel.server.logging;

/**
 * Kinds of server log whose tail is kept in memory and shown in the GUI (one in-memory appender
 * each, see LogsCollector).
 */
public enum LogType {

	/** The main server log. */
	COMMON,
	/** Job queue and job life-cycle log (JobLogger, JobQueueLogger). */
	JOBS,
	/** Cluster node status log (NodeStatusLogger). */
	CLUSTER,
	/** Performance log (PerformanceLogger), when logging.logger.performance.enabled is set. */
	PERFORMANCE,
	/** Server integration log (serverIntegrationLog), when logging.logger.server_integration.enabled is set. */
	SERVER_INTEGRATION,
	/** Output of the worker process. */
	WORKER
}
