/*
 * Describes one graph run to be executed, extending the generic job command with graph runtime
 * settings, a worker and transformation plan, subgraph port wiring and CTL debugging options. Most
 * settings are nullable Boolean or reference fields where null means not set, and the job type is
 * resolved on first request from the forced graph and job file and then cached.
 * setFieldsFromProperties fills a fixed group of settings from a Properties object, each parsed by
 * the matching GraphRuntimeContext.PropertyKey. createCopy produces a copy through clone, in which
 * the superclass duplicates the job properties while all other references stay shared.
 */
package com.tordarel.server.facade.api.commands;

import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.facade.api.misc.IExecutionVisitor;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.jetel.component.SerializableMetadataProvider;
import org.jetel.ctl.debug.Breakpoint;
import org.jetel.graph.JobType;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.GraphRuntimeContext;

public class GraphExecutionCommand extends JobExecutionCommand implements Serializable, Cloneable {

	private static final long serialVersionUID = -2875923757697841276L;
	
	/**
	 * Null until a setter or setFieldsFromProperties assigns it; isEdgeDebugging returns it
	 * unchanged, so callers must check for null before unboxing.
	 */
	private Boolean edgeDebugging = null;

	/**
	 * Cache for getJobType: filled by the first call that finds it null, and replaceable through
	 * setJobType; setting it back to null makes the next getJobType resolve it again.
	 */
	protected JobType jobType = null;

	private Boolean skipCheckConfig;
	private String locale = null;
	private String timeZone = null;
	/**
	 * Transient, so a serialized and restored command has no forced graph; a job type already
	 * cached in jobType survives because that field is not transient.
	 */
	private transient TransformationGraph forcedGraph = null;
	private DictionaryValuesContainer dictionaryValues;

	private TransformationPlan2 transformationPlan;
	private WorkerPlan workerPlan;
	private long processSeqId;

	private Boolean clearObsoleteTempFiles;
	private String classpath;
	private String compileClasspath;
	private String parentSubgraphComponentId;
	private SerializableMetadataProvider metadataProvider;
	private Boolean validateRequiredParameters;
	private Boolean verboseMode;
	private Boolean workerExecution;
	/**
	 * Primitive, so it defaults to false instead of null, unlike the Boolean settings around it;
	 * breakpointsEnabled below behaves the same way.
	 */
	private boolean forceParentJvm;
	/**
	 * Declared as Boolean, yet its setter takes a primitive boolean, so once set it can no longer
	 * return to null.
	 */
	private Boolean fastPropagateExecution;
	private List<Integer> connectedParentGraphInputPorts;
	private List<Integer> connectedParentGraphOutputPorts;
	
	private Boolean ctlDebugEnabled;
	private Collection<Breakpoint> breakpoints;
	private String triggeredByName;// parent graph name
	private boolean breakpointsEnabled;
	private RestJobConfiguration restJobConfiguration;

	/**
	 * Shortest form: no forced graph, visitor, job properties, recycled properties or log file,
	 * and a persistent run record.
	 */
	public GraphExecutionCommand(String sourceDescription, String nodeIdRequired, String sandboxCode, String jobFile) {
		this(sourceDescription, nodeIdRequired, sandboxCode, jobFile, null, null, true, null, null, null);
	}

	/**
	 * Same defaults as the shortest constructor, but with job properties passed to the superclass,
	 * which keeps the reference rather than copying it.
	 */
	public GraphExecutionCommand(String sourceDescription, String nodeIdRequired, String sandboxCode, String jobFile, Properties jobProperties) {
		this(sourceDescription, nodeIdRequired, sandboxCode, jobFile, null, null, true, jobProperties, null, null);
	}

	/**
	 * Same defaults, with the caller choosing whether the run record is persistent.
	 */
	public GraphExecutionCommand(String sourceDescription, String nodeIdRequired, String sandboxCode, String jobFile, boolean persistentRunRecord) {
		this(sourceDescription, nodeIdRequired, sandboxCode, jobFile, null, null, persistentRunRecord, null, null, null);
	}
	
	/**
	 * Full constructor: the superclass replaces a null sandbox code with "default" and normalizes
	 * the job file path before the forced graph is stored here.
	 */
	public GraphExecutionCommand(String sourceDescription, String nodeIdRequired, String sandboxCode, String jobFile, TransformationGraph forcedGraph, IExecutionVisitor executionVisitor, boolean persistentRunRecord, Properties jobProperties, Properties recycledProperties, String logFile) {
		super(sourceDescription, nodeIdRequired, sandboxCode, jobFile, executionVisitor, persistentRunRecord, jobProperties, recycledProperties, logFile);
		this.forcedGraph = forcedGraph;
	}
	
	/**
	 * Resolves the job type lazily through ExecutionHelper, passing the forced graph (possibly
	 * null) and the normalized job file, and returns the cached value on every later call.
	 */
	@Override
	public JobType getJobType() {
		if (jobType == null) {
			jobType = ExecutionHelper.resolveJobType(getForcedGraph(), getJobFile());
		}
		return jobType;
	}
	
	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public TransformationGraph getForcedGraph() {
		return forcedGraph;
	}

	public void setForcedGraph(TransformationGraph forcedGraph) {
		this.forcedGraph = forcedGraph;
	}
	
	public DictionaryValuesContainer getDictionaryValues() {
		return dictionaryValues;
	}

	public void setDictionaryValues(DictionaryValuesContainer dictionaryValues) {
		this.dictionaryValues = dictionaryValues;
	}
	
	public Boolean isEdgeDebugging() {
		return edgeDebugging;
	}

	public void setEdgeDebugging(Boolean edgeDebugging) {
		this.edgeDebugging = edgeDebugging;
	}

	/**
	 * May be null when neither a setter nor setFieldsFromProperties has provided a value.
	 */
	public Boolean getSkipCheckConfig() {
		return skipCheckConfig;
	}

	public WorkerPlan getWorkerPlan() {
		return workerPlan;
	}

	public void setWorkerPlan(WorkerPlan workerPlan) {
		this.workerPlan = workerPlan;
	}

	public void setValidateRequiredParameters(Boolean validateRequiredParameters) {
		this.validateRequiredParameters = validateRequiredParameters;
	}

	
	/**
	 * Prints only node, sandbox, job file and user, for example
	 * GraphExecutionCommand[node=n1/null#graph=default:graph/a.grf:user=7] when no suggested node
	 * is set; the inherited toStringComplete still lists the fields by reflection.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GraphExecutionCommand[node=");
		sb.append(nodeIdRequired);
		sb.append('/');
		sb.append(nodeIdSuggested);
		sb.append("#graph=");
		sb.append(sandboxCode);
		sb.append(':');
		sb.append(jobFile);
		sb.append(":user=");
		sb.append(userId);
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Narrows the return type; the superclass clone copies both Properties objects, while plans,
	 * lists, breakpoints, dictionary values and the forced graph are shared with the original.
	 */
	@Override
	protected GraphExecutionCommand clone() throws CloneNotSupportedException {
		return (GraphExecutionCommand) super.clone();
	}

	/**
	 * Public entry to clone that turns the checked CloneNotSupportedException into a
	 * RuntimeException keeping its message and cause; since the class hierarchy implements
	 * Cloneable, Object.clone does not raise it here.
	 */
	public GraphExecutionCommand createCopy() {
		try {
			return clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public Boolean isValidateRequiredParameters() {
		return validateRequiredParameters;
	}
	
	/**
	 * Each extract helper reads the raw string for one PropertyKey, which is null when the key is
	 * absent, lets that key parse it and casts the result to the type the field expects;
	 * properties must not be null or getProperty throws a NullPointerException.
	 */
	private Boolean extractSkipCheckConfig(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.SKIP_CHECK_CONFIG.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.SKIP_CHECK_CONFIG.parseValue(value);
	}

	/**
	 * Unlike the others, this result feeds the superclass logLevel field rather than one declared
	 * here.
	 */
	private Level extractLogLevel(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.LOG_LEVEL.getKey());
		return (Level) GraphRuntimeContext.PropertyKey.LOG_LEVEL.parseValue(value);
	}

	private Boolean extractClearObsoleteTempFiles(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.CLEAR_OBSOLETE_TEMP_FILES.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.CLEAR_OBSOLETE_TEMP_FILES.parseValue(value);
	}

	private Boolean extractEdgeDebugging(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.EDGE_DEBUGGING.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.EDGE_DEBUGGING.parseValue(value);
	}

	private String extractLocale(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.LOCALE.getKey());
		return (String) GraphRuntimeContext.PropertyKey.LOCALE.parseValue(value);
	}

	private String extractTimeZone(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.TIME_ZONE.getKey());
		return (String) GraphRuntimeContext.PropertyKey.TIME_ZONE.parseValue(value);
	}

	private String extractClasspath(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.CLASSPATH.getKey());
		return (String) GraphRuntimeContext.PropertyKey.CLASSPATH.parseValue(value);
	}

	private String extractCompileClasspath(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.COMPILE_CLASSPATH.getKey());
		return (String) GraphRuntimeContext.PropertyKey.COMPILE_CLASSPATH.parseValue(value);
	}

	private Boolean extractValidateRequiredParameters(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.VALIDATE_REQUIRED_PARAMETERS.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.VALIDATE_REQUIRED_PARAMETERS.parseValue(value);
	}

	private Boolean extractVerboseMode(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.VERBOSE_MODE.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.VERBOSE_MODE.parseValue(value);
	}
	
	private Boolean extractWorkerExecution(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.WORKER_EXECUTION.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.WORKER_EXECUTION.parseValue(value);
	}
	
	/**
	 * Its result is not stored as a Boolean; setFieldsFromProperties narrows it to a primitive,
	 * see below.
	 */
	private Boolean extractAllowSuspendedNode(Properties properties) {
		String value = properties.getProperty(GraphRuntimeContext.PropertyKey.ALLOW_SUSPENDED_NODE.getKey());
		return (Boolean) GraphRuntimeContext.PropertyKey.ALLOW_SUSPENDED_NODE.parseValue(value);
	}
	
	/**
	 * Overwrites every listed setting with what the properties hold, so values set earlier through
	 * setters are replaced, even by whatever a key parses an absent value into; call it before any
	 * setter whose value must win. The properties object is only read, not stored in the command.
	 */
	public void setFieldsFromProperties(Properties properties) {
		this.skipCheckConfig = extractSkipCheckConfig(properties);
		this.logLevel = extractLogLevel(properties);
		this.clearObsoleteTempFiles = extractClearObsoleteTempFiles(properties);
		this.edgeDebugging = extractEdgeDebugging(properties);
		this.locale = extractLocale(properties);
		this.timeZone = extractTimeZone(properties);
		this.classpath = extractClasspath(properties);
		this.compileClasspath = extractCompileClasspath(properties);
		this.validateRequiredParameters = extractValidateRequiredParameters(properties);
		this.verboseMode = extractVerboseMode(properties);
		this.workerExecution = extractWorkerExecution(properties);
		// allowSuspendedNode is a primitive in the superclass, so Boolean.TRUE.equals maps a null
		// or false result to false without unboxing null; only a parsed TRUE enables it.
		this.setAllowSuspendedNode(Boolean.TRUE.equals(extractAllowSuspendedNode(properties)));
	}

	public void setSkipCheckConfig(Boolean skipCheckConfig) {
		this.skipCheckConfig = skipCheckConfig;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Boolean getClearObsoleteTempFiles() {
		return clearObsoleteTempFiles;
	}

	public void setClearObsoleteTempFiles(Boolean clearObsoleteTempFiles) {
		this.clearObsoleteTempFiles = clearObsoleteTempFiles;
	}

	public void setVerboseMode(Boolean verboseMode) {
		this.verboseMode = verboseMode;
	}

	public void setWorkerExecution(Boolean workerExecution) {
		this.workerExecution = workerExecution;
	}
	
	public Boolean getVerboseMode() {
		return verboseMode;
	}
	
	public Boolean getWorkerExecution() {
		return workerExecution;
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public String getCompileClasspath() {
		return compileClasspath;
	}

	public void setCompileClasspath(String compileClasspath) {
		this.compileClasspath = compileClasspath;
	}

	public String getParentSubgraphComponentId() {
		return parentSubgraphComponentId;
	}

	public void setParentSubgraphComponentId(String parentSubgraphComponentId) {
		this.parentSubgraphComponentId = parentSubgraphComponentId;
	}

	public SerializableMetadataProvider getMetadataProvider() {
		return metadataProvider;
	}

	public void setMetadataProvider(SerializableMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	public TransformationPlan2 getTransformationPlan() {
		return transformationPlan;
	}

	public void setTransformationPlan(TransformationPlan2 transformationPlan) {
		this.transformationPlan = transformationPlan;
	}

	public void setFastPropagateExecution(boolean fastPropagateExecution) {
		this.fastPropagateExecution = fastPropagateExecution;
	}

	public Boolean getFastPropagateExecution() {
		return fastPropagateExecution;
	}

	/**
	 * Returns the stored list itself; a clone shares the same list.
	 */
	public List<Integer> getConnectedParentGraphInputPorts() {
		return connectedParentGraphInputPorts;
	}

	public void setConnectedParentGraphInputPorts(List<Integer> connectedParentGraphInputPorts) {
		this.connectedParentGraphInputPorts = connectedParentGraphInputPorts;
	}

	public List<Integer> getConnectedParentGraphOutputPorts() {
		return connectedParentGraphOutputPorts;
	}

	public void setConnectedParentGraphOutputPorts(List<Integer> connectedParentGraphOutputPorts) {
		this.connectedParentGraphOutputPorts = connectedParentGraphOutputPorts;
	}

	public Boolean getCtlDebugEnabled() {
		return ctlDebugEnabled;
	}

	public void setCtlDebugEnabled(Boolean ctlDebugEnabled) {
		this.ctlDebugEnabled = ctlDebugEnabled;
	}

	/**
	 * Returns the stored collection itself, not a copy, so changes by the caller affect this
	 * command and any clone sharing it.
	 */
	public Collection<Breakpoint> getCtlBreakpoints() {
		return breakpoints;
	}

	public void setCtlBreakpoints(Collection<Breakpoint> breakpoints) {
		this.breakpoints = breakpoints;
	}

	public boolean isCtlBreakpointsEnabled() {
		return breakpointsEnabled;
	}

	public void setCtlBreakpointsEnabled(boolean breakpointsEnabled) {
		this.breakpointsEnabled = breakpointsEnabled;
	}

	public boolean isForceParentJvm() {
		return forceParentJvm;
	}
	public void setForceParentJvm(boolean forceParentJvm) {
		this.forceParentJvm = forceParentJvm;
	}

	/**
	 * Primitive, so zero until setProcessSeqId is called.
	 */
	public long getProcessSeqId() {
		return processSeqId;
	}

	public void setProcessSeqId(long processSeqId) {
		this.processSeqId = processSeqId;
	}
		
	public String getTriggeredByName() {
		return triggeredByName;
	}

	public void setTriggeredByName(String triggeredByName) {
		this.triggeredByName = triggeredByName;
	}

	public RestJobConfiguration getRestJobConfiguration() {
		return restJobConfiguration;
	}

	public void setRestJobConfiguration(RestJobConfiguration restJobConfiguration) {
		this.restJobConfiguration = restJobConfiguration;
	}
}
