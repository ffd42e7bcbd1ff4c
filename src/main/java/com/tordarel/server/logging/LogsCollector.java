/*
 * Serves in-memory log tails per LogType: it reads the size, changes the size and returns the tail
 * text. A request goes to ClusterProxy when its filter names a node other than the local one.
 * WORKER logs come from the worker state obtained from WorkerManager. Other types come from the
 * MemLogAppender map given to setAppenders, which init attaches to Log4j 2 loggers, so
 * setAppenders must run before init. Failures and unknown types are reported as messages in the
 * returned Response, not thrown.
 */
package com.tordarel.server.logging;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.commons.logging.LoggerUpdateMonitor;
import com.tordarel.server.commons.logging.MemLogAppender;
import com.tordarel.server.facade.api.listing.LogFilter;
import com.tordarel.server.system.PerformanceLogger;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.jetel.util.string.UnicodeBlanks;

public class LogsCollector {

    private static final String MSG_LOG_LOGGER_NOTFOUND = "MSG_LOG_LOGGER_NOTFOUND";

    private static final String MSG_LOG_SIZE_HAS_BEEN_SET = "MSG_LOG_SIZE_HAS_BEEN_SET";

    private static final String MSG_LOG_WORKER_IS_NOT_READY = "MSG_LOG_WORKER_IS_NOT_READY";

    private static final String MSG_LOG_PERFORMANCE_DISABLED = "MSG_LOG_PERFORMANCE_DISABLED";

    /**
     * ClusterProxy instance - for logs of other cluster nodes
     */
    private ClusterProxy clusterProxy;

    private ClusterInfoGatherer clusterInfoGatherer;

    /**
     * The WorkerManager used to obtain the worker instance
     */
    private WorkerManager workerManager;

    /**
     * The PerformanceLogger instance used to check whether performance logging is enabled
     */
    private PerformanceLogger performanceLogger;

    /**
     * Empty until setAppenders replaces it; a log type without an entry gets a "logger not found"
     * error message.
     */
    private Map<LogType, MemLogAppender> appenders = new EnumMap<>(LogType.class);
	
    /**
     * Starts each appender and attaches it at its own threshold. The LoggerUpdateMonitor lock is
     * held while the shared Log4j configuration changes.
     */
    public void init() {
        // false asks for the context matching this class's loader rather than the caller's current
        // context.
        LoggerContext lc = (LoggerContext) LogManager.getContext(this.getClass().getClassLoader(), false);
        
        synchronized (LoggerUpdateMonitor.INSTANCE) {
        	for (MemLogAppender appender: appenders.values()) {
        		appender.start();
       			// A blank logger name means the appender captures everything through the root
       			// logger.
       			if (UnicodeBlanks.isBlank(appender.getLogger())) {
    				lc.getConfiguration().getRootLogger().addAppender(appender, appender.getThreshold(), null);
    			} else {
    				// getLoggerConfig falls back to the nearest ancestor config when the name has
    				// none of its own, so the appender may land on a parent logger.
    				lc.getConfiguration().getLoggerConfig(appender.getLogger()).addAppender(appender, appender.getThreshold(), null);
    			}
        	}
        	// Pushes the changed configuration to loggers that already exist; otherwise they would
        	// not feed the new appenders.
        	lc.updateLoggers();
        }
    }
    
    /**
     * A null or foreign node id yields false, so the request is forwarded through clusterProxy.
     */
    private boolean isRequestedNode(final String nodeId) {
    	return clusterInfoGatherer.getNodeId().equals(nodeId);
    }
    
	public Response<Integer> getSize(LogFilter logFilter) {
		if (clusterInfoGatherer.getNodeId().equals(logFilter.getNodeId()))
			return getSize(logFilter.getLogType());
		else 
			return clusterProxy.getLogTailSize(logFilter.getNodeId(), logFilter.getLogType());
	}

	/**
	 * WORKER reads the size from the worker state and any exception there yields -1 with an info
	 * message. Other types read the appender's size, and a missing appender leaves the bean null.
	 */
	public Response<Integer> getSize(LogType logType) {
		Response<Integer> response = new Response<>();
		if (logType == LogType.WORKER) {
			try {
				int pLogSize = workerManager.getWorkerState().getLogSize();
				response.setBean(pLogSize);				
			} catch (Exception e) {
				response.setBean(-1);
        		response.addMessage(Message.createTextMsg(MessageType.info, e.getMessage(), e));				
			}
		} else {
			MemLogAppender appender = appenders.get(logType);
			if (appender != null) {
				response.setBean(appender.getSize());
			} else{
                response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LOG_LOGGER_NOTFOUND).addParam(logType));				
			}
		}
		return response;
	}

	public Response<Object> setSize(LogFilter logFilter, int logSize) {
		if (isRequestedNode(logFilter.getNodeId())) {
			return setSize(logFilter.getLogType(),logSize);
		} else {
			return clusterProxy.setLogTailSize(logFilter.getNodeId(), logFilter.getLogType(), logSize);
		}
	}

	/**
	 * logSize is passed unchanged to the worker state or the appender; no range check happens
	 * here.
	 */
	public Response<Object> setSize(LogType logType, int logSize) {
		Response<Object> response = new Response<>();
		if (logType == LogType.WORKER) {
			try {
				workerManager.getWorkerState().setLogSize(logSize);
                response.addMessage(Message.createKeyMsg(MessageType.info, MSG_LOG_SIZE_HAS_BEEN_SET));
			} catch (Exception e) {
        		response.addMessage(Message.createTextMsg(MessageType.info, e.getMessage(), e));				
			}
		} else {
			MemLogAppender appender = appenders.get(logType);
			if (appender != null) {
				appender.setSize(logSize);
                response.addMessage(Message.createKeyMsg(MessageType.info, MSG_LOG_SIZE_HAS_BEEN_SET));
			} else{
                response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LOG_LOGGER_NOTFOUND).addParam(logType));				
			}
		}
		return response;
	}
	
	public Response<String> getLogTail(LogFilter logFilter) {
		if (isRequestedNode(logFilter.getNodeId())) {
			return getLogTail(logFilter.getLogType(),logFilter.getSince());
		} else {
			return clusterProxy.getLogTail(logFilter.getNodeId(), logFilter.getLogType(), logFilter.getSince());
		}
	}

	/**
	 * since is handed unchanged to the worker state or the appender, which select the entries to
	 * return.
	 */
	public Response<String> getLogTail(LogType logType, LocalDateTime since) {
		Response<String> response = new Response<>();
		if (logType == LogType.WORKER) {
			try {
				String pLog = workerManager.getWorkerState().getLogTail(since);
				response.setBean(pLog);				
			} catch (Exception e) {
				// The bean gets readable not-ready text instead of null, so callers always have
				// something to display.
				response.setBean(Msg.getMsg(MSG_LOG_WORKER_IS_NOT_READY));
        		response.addMessage(Message.createTextMsg(MessageType.info, e.getMessage(), e));				
			}
		} else {
			MemLogAppender appender = appenders.get(logType);
			if (appender != null) {
                // The enabled check runs only when a PERFORMANCE appender exists; without one, the
                // not-found error wins.
                if (logType == LogType.PERFORMANCE && !performanceLogger.isPerformanceLoggingEnabled()) {
                    response.setBean(Msg.getMsg(MSG_LOG_PERFORMANCE_DISABLED));
                } else {
                    response.setBean(appender.getLogsAsString(since));
                }
			} else{
                response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LOG_LOGGER_NOTFOUND).addParam(logType));				
			}
		}
		return response;
	}

	/**
	 * Keeps the given map itself, not a copy, and only appenders present when init runs get
	 * attached.
	 */
	public void setAppenders(Map<LogType, MemLogAppender> logAppenders) {
		appenders = logAppenders;
	}
    
    @Resource
    public void setClusterProxy(ClusterProxy clusterProxy) {
        this.clusterProxy = clusterProxy;
    }
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }
    
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	/**
	 * The setter for the performance logger instance
	 */
    @Resource
    public void setPerformanceLogger(PerformanceLogger logger) {
    	performanceLogger = logger;
    }

}
