/*
 * Base type for a request to run one job, carrying the target sandbox and job file fixed at
 * construction, required and suggested cluster nodes, user and run ids linking a run to its parent
 * and root, execution labels and flags, and job properties. Runtime attachments such as the
 * execution visitor, event listeners and HTTP context are transient and do not survive
 * serialization. Subclasses supply getJobType. getProperties hands out copies while addProperties
 * merges in place, and clone duplicates both Properties objects so a copy can be changed without
 * affecting the original.
 */
package com.tordarel.server.facade.api.commands;

import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IExecutionVisitor;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.debug.MiniGraphOptions;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.logging.log4j.Level;
import org.jetel.graph.JobType;
import org.jetel.util.property.PropertiesUtils;

public abstract class JobExecutionCommand implements IToStringComplete, Serializable, Cloneable {
	
	private static final long serialVersionUID = 7096657648607750412L;

	protected String commandId;

	protected boolean delegated = false;

	/**
	 * Never null after construction: a null sandbox code becomes "default", and a null job file
	 * becomes an empty string.
	 */
	protected final String sandboxCode;
	protected final String jobFile;

	/**
	 * Starts as UNKNOWN and stays non-null because setExecutionType rejects null.
	 */
	protected RunRecord.ExecutionType executionType = RunRecord.ExecutionType.UNKNOWN;

	protected String executionGroup = null;
	protected String executionLabel = null;

	protected String nodeIdRequired;
	protected String nodeIdSuggested;
	protected Long userId;
	protected boolean fireEvents = true;
	/**
	 * May be null; getProperties hides this by returning an empty copy, and addProperties creates
	 * it on first use.
	 */
	protected Properties properties;
	protected Properties recycledProperties;

	/**
	 * Transient, like the listeners and HTTP context below, so these are null after
	 * deserialization and are shared, not copied, by clone.
	 */
	protected transient IExecutionVisitor executionVisitor = null;

	protected final boolean persistentRunRecord;

	protected String logFile = null;

	protected Long parentRunId;
	protected Long rootRunId;
	protected Long runId;

	protected String sourceDescription;
	protected boolean hiddenExecution;

	protected transient List<AbstractJobCommandEventListener> jobEventListeners;
	protected transient ServletHttpContext httpContext;
	protected Level logLevel;
	/**
	 * Starts at 1; only setDepth changes it.
	 */
	protected int depth = 1;
	private MiniGraphOptions miniGraphOptions;

	private Integer sourceOrderIndex;

	private Boolean queueable;
	
	private boolean forceExecution = false;

	private boolean allowSuspendedNode = false;

	/**
	 * Normalizes inputs, for example sandboxCode null and jobFile " ./graph/a.grf " give
	 * sandboxCode "default" and jobFile "graph/a.grf"; both Properties arguments are kept by
	 * reference, not copied.
	 */
	protected JobExecutionCommand(String sourceDescription, String nodeIdRequired, String sandboxCode, String jobFile, IExecutionVisitor executionVisitor, boolean persistentRunRecord, Properties properties, Properties recycledProperties, String logFile) {
		this.sandboxCode = sandboxCode == null ? "default" : sandboxCode;
		this.jobFile = cleanupFilePath(jobFile);
		this.sourceDescription = sourceDescription;
		this.nodeIdRequired = nodeIdRequired;
		this.executionVisitor = executionVisitor;
		this.persistentRunRecord = persistentRunRecord;
		this.properties = properties;
		this.recycledProperties = recycledProperties;
		this.logFile = logFile;
	}

	/**
	 * Sets specific cluster node ID (the node where the command should be executed).
	 * 
	 * @param nodeIdRequired
	 *            the ID of the node where the command should be executed
	 */
	public void setNodeIdRequired(String nodeIdRequired) {
		this.nodeIdRequired = nodeIdRequired;
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public String getJobFile() {
		return jobFile;
	}
	
	public String getSandboxCode() {
		return sandboxCode;
	}
	
	public String getSourceDescription() {
		return sourceDescription;
	}
	
	public RunRecord.ExecutionType getExecutionType() {
		return executionType;
	}

	public abstract JobType getJobType();

	public String getExecutionGroup() {
		return executionGroup;
	}

	public String getExecutionLabel() {
		return executionLabel;
	}

	public String getNodeIdRequired() {
		return nodeIdRequired;
	}

	public String getNodeIdSuggested() {
		return nodeIdSuggested;
	}

	public void setNodeIdSuggested(String nodeIdSuggested) {
		this.nodeIdSuggested = nodeIdSuggested;
	}

	public Long getUserId() {
		return userId;
	}
	
	public boolean fireEvents() {
		return fireEvents;
	}

	public Properties getRecycledProperties() {
		return recycledProperties;
	}

	public IExecutionVisitor getExecutionVisitor() {
		return executionVisitor;
	}

	public boolean isPersistentRunRecord() {
		return persistentRunRecord;
	}
	
	public String getLogFile() {
		return logFile;
	}
	
	public Long getParentRunId() {
		return parentRunId;
	}
	
	public Long getRootRunId() {
		return rootRunId;
	}

	/**
	 * Returns a fresh Properties on each call, empty when none are set, so changing the result
	 * never reaches the command; putAll copies only the stored entries, not any defaults the
	 * stored object may have.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		if (properties != null) {
			p.putAll(properties);
		}
		return p;
	}
	
	// trims the path and strips a leading "./"; null becomes an empty string
	private static String cleanupFilePath(String aFile) {
		String result = "";
		if (aFile != null) {
			result = aFile.trim();
			// Checked once after trimming, so "././a.grf" becomes "./a.grf", and a path with
			// spaces before "./" is still stripped.
			if (result.startsWith("./")) {
				result = result.substring(2);
			}
		}
		return result;
	}
	
	public void setExecutionType(RunRecord.ExecutionType aType) {
		// Explicit check keeps executionType non-null for every reader.
		if (aType == null) {
			throw new NullPointerException("ExecutionType is null");
		}
		this.executionType = aType;
	}

	public void setFireEvents(boolean fireEvents) {
		this.fireEvents = fireEvents;
	}

	public void setParentRunId(Long parentRunId) {
		this.parentRunId = parentRunId;
	}
	
	public void setRootRunId(Long rootRunId) {
		this.rootRunId = rootRunId;
	}
	
	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public void setExecutionGroup(String group) {
		this.executionGroup = group;
	}

	public void setExecutionLabel(String label) {
		this.executionLabel = label;
	}

	public boolean isHiddenExecution() {
		return hiddenExecution;
	}

	public void setHiddenExecution(boolean hiddenExecution) {
		this.hiddenExecution = hiddenExecution;
	}

	/**
	 * Creates the properties on first use and merges the given entries, overwriting keys already
	 * present; synchronized so concurrent calls do not each create a separate Properties and lose
	 * entries.
	 */
	public synchronized void addProperties(Properties properties) {
		if (this.properties == null) {
			this.properties = new Properties();
		}
		this.properties.putAll(properties);
	}

	public boolean isDelegated() {
		return delegated;
	}

	public void setDelegated(boolean delegated) {
		this.delegated = delegated;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public List<AbstractJobCommandEventListener> getJobEventListeners() {
		return jobEventListeners;
	}

	public int getDepth() {
		return this.depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public ServletHttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(ServletHttpContext httpContext) {
		this.httpContext = httpContext;
	}

	public void setJobEventListeners(List<AbstractJobCommandEventListener> jobEventListeners) {
		this.jobEventListeners = jobEventListeners;
	}

	/**
	 * Creates a CopyOnWriteArrayList on first add, so listeners may be iterated while others are
	 * added; setJobEventListeners can replace it with any list type.
	 */
	public void addJobEventListener(AbstractJobCommandEventListener jobEventListener) {
		if(jobEventListeners==null) {
			jobEventListeners = new CopyOnWriteArrayList<>();
		}
		jobEventListeners.add(jobEventListener);
	}

	/**
	 * Object.clone copies every field shallowly; both Properties objects are then duplicated so
	 * addProperties on the copy leaves the original unchanged, while listeners, visitor, HTTP
	 * context and options stay shared.
	 */
	@Override
	protected JobExecutionCommand clone() throws CloneNotSupportedException {
		JobExecutionCommand cloned = (JobExecutionCommand) super.clone();
		if (this.properties != null) {
			cloned.properties = PropertiesUtils.duplicate(this.properties);
		}
		if (this.recycledProperties != null) {
			cloned.recycledProperties = PropertiesUtils.duplicate(this.recycledProperties);
		}
		return cloned;
	}

	/**
	 * Both methods list the fields of the command by reflection; GraphExecutionCommand overrides
	 * only toString with a short form.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public String toStringComplete() {
		return ToStringBuilder.reflectionToString(this);
	}

	public MiniGraphOptions getMiniGraphOptions() {
		return miniGraphOptions;
	}

	public void setMiniGraphOptions(MiniGraphOptions miniGraphOptions) {
		this.miniGraphOptions = miniGraphOptions;
	}

	public Integer getSourceOrderIndex() {
		return sourceOrderIndex;
	}

	public void setSourceOrderIndex(Integer sourceOrderIndex) {
		this.sourceOrderIndex = sourceOrderIndex;
	}

	public Boolean isQueueable() {
		return queueable;
	}

	public void setQueueable(Boolean queueable) {
		this.queueable = queueable;
	}

	public boolean isForceExecution() {
		return forceExecution;
	}

	public void setForceExecution(boolean forceExecution) {
		this.forceExecution = forceExecution;
	}

	public boolean isAllowSuspendedNode() {
		return allowSuspendedNode;
	}

	public void setAllowSuspendedNode(boolean allowSuspendedNode) {
		this.allowSuspendedNode = allowSuspendedNode;
	}

}
