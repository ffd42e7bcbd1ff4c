// Stand-in for the ETL engine's runtime context of one job run: the run's identity, its settings and the properties
// (graph parameters) handed to the graph. Copyable and serialisable, so it can travel to a worker.
package org.jetel.graph.runtime;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.jetel.ctl.debug.Breakpoint;
import org.jetel.graph.JobType;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

public class GraphRuntimeContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Run settings that can be given as text properties of a run, with their keys and value types. */
	public enum PropertyKey {
		SKIP_CHECK_CONFIG("skipCheckConfig", Boolean.class),
		LOG_LEVEL("logLevel", Level.class),
		CLEAR_OBSOLETE_TEMP_FILES("clearObsoleteTempFiles", Boolean.class),
		EDGE_DEBUGGING("edgeDebugging", Boolean.class),
		LOCALE("locale", String.class),
		TIME_ZONE("timeZone", String.class),
		CLASSPATH("classpath", String.class),
		COMPILE_CLASSPATH("compileClasspath", String.class),
		VALIDATE_REQUIRED_PARAMETERS("validateRequiredParameters", Boolean.class),
		VERBOSE_MODE("verboseMode", Boolean.class),
		WORKER_EXECUTION("workerExecution", Boolean.class),
		ALLOW_SUSPENDED_NODE("allowSuspendedNode", Boolean.class);

		private final String key;
		private final Class<?> valueType;

		PropertyKey(String key, Class<?> valueType) {
			this.key = key;
			this.valueType = valueType;
		}

		public String getKey() {
			return key;
		}

		/** Parses text into the key's type (Boolean, log4j Level or String); null for null. */
		public Object parseValue(String value) {
			if (value == null) {
				return null;
			}
			if (valueType == Boolean.class) {
				return Boolean.valueOf(value.trim());
			}
			if (valueType == Level.class) {
				return Level.toLevel(value.trim(), Level.INFO);
			}
			return value;
		}
	}

	public static final int DEFAULT_TRACKING_INTERVAL = 2000;

	private long runId;
	private Long parentRunId;
	private String clusterNodeId;
	private String jobUrl;
	private URL contextURL;
	private JobType jobType = JobType.DEFAULT;
	private String executionGroup;
	private String executionLabel;
	private String parentSubgraphComponentId;
	private String logLocation;
	private String debugDirectory;
	private Level logLevel = Level.INFO;
	private String locale = Locale.getDefault().toString();
	private String timeZone = TimeZone.getDefault().getID();
	private Integer trackingInterval = DEFAULT_TRACKING_INTERVAL;
	private Integer sourceOrderIndex;
	private Properties additionalProperties = new Properties();
	private final Set<String> explicitProperties = new HashSet<>();
	private URL[] runtimeClassPath = new URL[0];
	private URL[] compileClassPath = new URL[0];
	private transient IAuthorityProxy authorityProxy;
	private Object metadataProvider;
	private DictionaryValuesContainer dictionaryContent = new DictionaryValuesContainer();
	private Collection<Breakpoint> ctlBreakpoints = new ArrayList<>();
	private List<Integer> parentGraphInputPortsConnected;
	private List<Integer> parentGraphOutputPortsConnected;
	private Boolean verboseMode = Boolean.FALSE;
	private Boolean skipCheckConfig = Boolean.TRUE;
	private Boolean edgeDebugging = Boolean.FALSE;
	private Boolean tokenTracking = Boolean.TRUE;
	private Boolean queueable = Boolean.FALSE;
	private Boolean classLoaderCaching = Boolean.FALSE;
	private Boolean workerExecution = Boolean.FALSE;
	private Boolean allowSuspendedNode = Boolean.FALSE;
	private Boolean validateRequiredParameters = Boolean.TRUE;
	private Boolean fastPropagateExecution = Boolean.FALSE;
	private boolean ctlDebug;
	private boolean ctlBreakpointsEnabled = true;
	private boolean forceExecution;
	private boolean forceParentJvm;
	private boolean metadataPropagation = true;
	private boolean calculateNoMetadata;
	private boolean embeddedRun;
	private boolean synchronizedRun;
	private boolean daemon;
	private boolean useJmx = true;
	private boolean skipNonExistingPrmFiles;
	private boolean strictGraphFactorization = true;
	private boolean onlyGraphInterfaceFactorization;

	public GraphRuntimeContext() {
	}

	/** A copy with its own property, breakpoint and dictionary containers; the proxy is shared. */
	public GraphRuntimeContext createCopy() {
		GraphRuntimeContext copy = new GraphRuntimeContext();
		copy.runId = runId;
		copy.parentRunId = parentRunId;
		copy.clusterNodeId = clusterNodeId;
		copy.jobUrl = jobUrl;
		copy.contextURL = contextURL;
		copy.jobType = jobType;
		copy.executionGroup = executionGroup;
		copy.executionLabel = executionLabel;
		copy.parentSubgraphComponentId = parentSubgraphComponentId;
		copy.logLocation = logLocation;
		copy.debugDirectory = debugDirectory;
		copy.logLevel = logLevel;
		copy.locale = locale;
		copy.timeZone = timeZone;
		copy.trackingInterval = trackingInterval;
		copy.sourceOrderIndex = sourceOrderIndex;
		copy.additionalProperties = new Properties();
		copy.additionalProperties.putAll(additionalProperties);
		copy.explicitProperties.addAll(explicitProperties);
		copy.runtimeClassPath = runtimeClassPath.clone();
		copy.compileClassPath = compileClassPath.clone();
		copy.authorityProxy = authorityProxy;
		copy.metadataProvider = metadataProvider;
		copy.dictionaryContent = dictionaryContent == null ? null : dictionaryContent.duplicate();
		copy.ctlBreakpoints = new ArrayList<>(ctlBreakpoints);
		copy.parentGraphInputPortsConnected = parentGraphInputPortsConnected == null ? null : new ArrayList<>(parentGraphInputPortsConnected);
		copy.parentGraphOutputPortsConnected = parentGraphOutputPortsConnected == null ? null : new ArrayList<>(parentGraphOutputPortsConnected);
		copy.verboseMode = verboseMode;
		copy.skipCheckConfig = skipCheckConfig;
		copy.edgeDebugging = edgeDebugging;
		copy.tokenTracking = tokenTracking;
		copy.queueable = queueable;
		copy.classLoaderCaching = classLoaderCaching;
		copy.workerExecution = workerExecution;
		copy.allowSuspendedNode = allowSuspendedNode;
		copy.validateRequiredParameters = validateRequiredParameters;
		copy.fastPropagateExecution = fastPropagateExecution;
		copy.ctlDebug = ctlDebug;
		copy.ctlBreakpointsEnabled = ctlBreakpointsEnabled;
		copy.forceExecution = forceExecution;
		copy.forceParentJvm = forceParentJvm;
		copy.metadataPropagation = metadataPropagation;
		copy.calculateNoMetadata = calculateNoMetadata;
		copy.embeddedRun = embeddedRun;
		copy.synchronizedRun = synchronizedRun;
		copy.daemon = daemon;
		copy.useJmx = useJmx;
		copy.skipNonExistingPrmFiles = skipNonExistingPrmFiles;
		copy.strictGraphFactorization = strictGraphFactorization;
		copy.onlyGraphInterfaceFactorization = onlyGraphInterfaceFactorization;
		return copy;
	}

	// --- properties handed to the graph ---

	public Properties getAdditionalProperties() {
		return additionalProperties;
	}

	public void addAdditionalProperties(Properties properties) {
		if (properties != null) {
			for (String name : properties.stringPropertyNames()) {
				addAdditionalProperty(name, properties.getProperty(name));
			}
		}
	}

	public void addAdditionalProperty(String name, String value) {
		if (value == null) {
			additionalProperties.remove(name);
		} else {
			additionalProperties.setProperty(name, value);
		}
	}

	/** True when the named setting was given explicitly for this run, not taken as a default. */
	public boolean hasExplicitPropertyValue(String name) {
		return explicitProperties.contains(name);
	}

	private void explicit(org.jetel.jobconfig.PropertyKey key) {
		explicitProperties.add(key.name());
	}

	// --- identity of the run ---

	public long getRunId() {
		return runId;
	}

	public void setRunId(long runId) {
		this.runId = runId;
	}

	public Long getParentRunId() {
		return parentRunId;
	}

	public void setParentRunId(Long parentRunId) {
		this.parentRunId = parentRunId;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public void setClusterNodeId(String clusterNodeId) {
		this.clusterNodeId = clusterNodeId;
	}

	public String getJobUrl() {
		return jobUrl;
	}

	public void setJobUrl(String jobUrl) {
		this.jobUrl = jobUrl;
	}

	public URL getContextURL() {
		return contextURL;
	}

	public void setContextURL(URL contextURL) {
		this.contextURL = contextURL;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getExecutionGroup() {
		return executionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.executionGroup = executionGroup;
	}

	public String getExecutionLabel() {
		return executionLabel;
	}

	public void setExecutionLabel(String executionLabel) {
		this.executionLabel = executionLabel;
	}

	public String getParentSubgraphComponentId() {
		return parentSubgraphComponentId;
	}

	public void setParentSubgraphComponentId(String parentSubgraphComponentId) {
		this.parentSubgraphComponentId = parentSubgraphComponentId;
	}

	public List<Integer> getParentGraphInputPortsConnected() {
		return parentGraphInputPortsConnected;
	}

	public void setParentGraphInputPortsConnected(List<Integer> ports) {
		this.parentGraphInputPortsConnected = ports;
	}

	public List<Integer> getParentGraphOutputPortsConnected() {
		return parentGraphOutputPortsConnected;
	}

	public void setParentGraphOutputPortsConnected(List<Integer> ports) {
		this.parentGraphOutputPortsConnected = ports;
	}

	public Integer getSourcerOrderIndex() {
		return sourceOrderIndex;
	}

	public void setSourceOrderIndex(int sourceOrderIndex) {
		this.sourceOrderIndex = sourceOrderIndex;
	}

	// --- logging and tracking ---

	public String getLogLocation() {
		return logLocation;
	}

	public void setLogLocation(String logLocation) {
		this.logLocation = logLocation;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	/** @param explicit whether the level was asked for, or is only the default */
	public void setLogLevel(Level logLevel, boolean explicit) {
		this.logLevel = logLevel;
		if (explicit) {
			explicit(org.jetel.jobconfig.PropertyKey.log_level);
		} else {
			explicitProperties.remove(org.jetel.jobconfig.PropertyKey.log_level.name());
		}
	}

	public Integer getTrackingInterval() {
		return trackingInterval;
	}

	public void setTrackingInterval(Integer trackingInterval) {
		this.trackingInterval = trackingInterval == null || trackingInterval <= 0 ? DEFAULT_TRACKING_INTERVAL : trackingInterval;
		explicit(org.jetel.jobconfig.PropertyKey.tracking_interval);
	}

	public Boolean isVerboseMode() {
		return verboseMode;
	}

	public void setVerboseMode(Boolean verboseMode) {
		this.verboseMode = verboseMode;
		explicit(org.jetel.jobconfig.PropertyKey.verbose_mode);
	}

	public Boolean isTokenTracking() {
		return tokenTracking;
	}

	public void setTokenTracking(Boolean tokenTracking) {
		this.tokenTracking = tokenTracking;
		explicit(org.jetel.jobconfig.PropertyKey.jobflow_token_tracking);
	}

	public Boolean isEdgeDebugging() {
		return edgeDebugging;
	}

	public void setEdgeDebugging(Boolean edgeDebugging) {
		this.edgeDebugging = edgeDebugging;
	}

	public void setDebugDirectory(String debugDirectory) {
		this.debugDirectory = debugDirectory;
	}

	public String getDebugDirectory() {
		return debugDirectory;
	}

	public boolean useJMX() {
		return useJmx;
	}

	public void setUseJMX(boolean useJmx) {
		this.useJmx = useJmx;
	}

	// --- locale ---

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
		explicit(org.jetel.jobconfig.PropertyKey.locale);
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
		explicit(org.jetel.jobconfig.PropertyKey.time_zone);
	}

	// --- class paths ---

	public URL[] getRuntimeClassPath() {
		return runtimeClassPath;
	}

	public void setRuntimeClassPath(URL[] runtimeClassPath) {
		this.runtimeClassPath = runtimeClassPath == null ? new URL[0] : runtimeClassPath.clone();
	}

	public void setRuntimeClassPath(Collection<URL> runtimeClassPath) {
		this.runtimeClassPath = runtimeClassPath == null ? new URL[0] : runtimeClassPath.toArray(new URL[0]);
	}

	public URL[] getCompileClassPath() {
		return compileClassPath;
	}

	public void setCompileClassPath(URL[] compileClassPath) {
		this.compileClassPath = compileClassPath == null ? new URL[0] : compileClassPath.clone();
	}

	public void setCompileClassPath(Collection<URL> compileClassPath) {
		this.compileClassPath = compileClassPath == null ? new URL[0] : compileClassPath.toArray(new URL[0]);
	}

	public Boolean isClassLoaderCaching() {
		return classLoaderCaching;
	}

	public void setClassLoaderCaching(Boolean classLoaderCaching) {
		this.classLoaderCaching = classLoaderCaching;
	}

	// --- collaborators ---

	public IAuthorityProxy getAuthorityProxy() {
		return authorityProxy != null ? authorityProxy : IAuthorityProxy.getDefaultProxy();
	}

	public void setAuthorityProxy(IAuthorityProxy authorityProxy) {
		this.authorityProxy = authorityProxy;
		if (authorityProxy != null) {
			authorityProxy.setGraphRuntimeContext(this);
		}
	}

	public Object getMetadataProvider() {
		return metadataProvider;
	}

	public void setMetadataProvider(Object metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	public DictionaryValuesContainer getDictionaryContent() {
		return dictionaryContent;
	}

	public void setDictionaryContent(DictionaryValuesContainer dictionaryContent) {
		this.dictionaryContent = dictionaryContent;
	}

	// --- CTL debugging ---

	public Boolean isCtlDebug() {
		return ctlDebug;
	}

	public void setCtlDebug(boolean ctlDebug) {
		this.ctlDebug = ctlDebug;
	}

	public boolean isCtlBreakpointsEnabled() {
		return ctlBreakpointsEnabled;
	}

	public void setCtlBreakpointsEnabled(boolean ctlBreakpointsEnabled) {
		this.ctlBreakpointsEnabled = ctlBreakpointsEnabled;
	}

	public Collection<Breakpoint> getCtlBreakpoints() {
		return ctlBreakpoints;
	}

	public void setCtlBreakpoints(Collection<Breakpoint> ctlBreakpoints) {
		this.ctlBreakpoints = ctlBreakpoints == null ? new ArrayList<>() : new ArrayList<>(ctlBreakpoints);
	}

	// --- execution flags ---

	public Boolean isSkipCheckConfig() {
		return skipCheckConfig;
	}

	public void setSkipCheckConfig(Boolean skipCheckConfig) {
		this.skipCheckConfig = skipCheckConfig;
		explicit(org.jetel.jobconfig.PropertyKey.skip_check_config);
	}

	public Boolean isQueueable() {
		return queueable;
	}

	public void setQueueable(Boolean queueable) {
		this.queueable = queueable;
	}

	public Boolean isWorkerExecution() {
		return workerExecution;
	}

	public void setWorkerExecution(boolean workerExecution) {
		this.workerExecution = workerExecution;
	}

	public boolean isAllowSuspendedNode() {
		return Boolean.TRUE.equals(allowSuspendedNode);
	}

	public void setAllowSuspendedNode(Boolean allowSuspendedNode) {
		this.allowSuspendedNode = allowSuspendedNode;
	}

	public Boolean isValidateRequiredParameters() {
		return validateRequiredParameters;
	}

	public void setValidateRequiredParameters(Boolean validateRequiredParameters) {
		this.validateRequiredParameters = validateRequiredParameters;
	}

	public boolean isFastPropagateExecution() {
		return Boolean.TRUE.equals(fastPropagateExecution);
	}

	public void setFastPropagateExecution(Boolean fastPropagateExecution) {
		this.fastPropagateExecution = fastPropagateExecution;
	}

	public boolean isForceExecution() {
		return forceExecution;
	}

	public void setForceExecution(boolean forceExecution) {
		this.forceExecution = forceExecution;
	}

	public boolean isForceParentJvm() {
		return forceParentJvm;
	}

	public void setForceParentJvm(boolean forceParentJvm) {
		this.forceParentJvm = forceParentJvm;
	}

	public boolean isMetadataPropagation() {
		return metadataPropagation;
	}

	public void setMetadataPropagation(boolean metadataPropagation) {
		this.metadataPropagation = metadataPropagation;
	}

	public boolean isCalculateNoMetadata() {
		return calculateNoMetadata;
	}

	public void setCalculateNoMetadata(boolean calculateNoMetadata) {
		this.calculateNoMetadata = calculateNoMetadata;
	}

	public boolean isEmbeddedRun() {
		return embeddedRun;
	}

	public void setEmbeddedRun(boolean embeddedRun) {
		this.embeddedRun = embeddedRun;
	}

	public boolean isSynchronizedRun() {
		return synchronizedRun;
	}

	public void setSynchronizedRun(boolean synchronizedRun) {
		this.synchronizedRun = synchronizedRun;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public boolean isSkipNonExistingPrmFiles() {
		return skipNonExistingPrmFiles;
	}

	public void setSkipNonExistingPrmFiles(boolean skipNonExistingPrmFiles) {
		this.skipNonExistingPrmFiles = skipNonExistingPrmFiles;
	}

	public boolean isStrictGraphFactorization() {
		return strictGraphFactorization;
	}

	public void setStrictGraphFactorization(boolean strictGraphFactorization) {
		this.strictGraphFactorization = strictGraphFactorization;
	}

	public boolean isOnlyGraphInterfaceFactorization() {
		return onlyGraphInterfaceFactorization;
	}

	public void setOnlyGraphInterfaceFactorization(boolean onlyGraphInterfaceFactorization) {
		this.onlyGraphInterfaceFactorization = onlyGraphInterfaceFactorization;
	}

	@Override
	public String toString() {
		return "GraphRuntimeContext[runId=" + runId + ", jobUrl=" + jobUrl + ", contextURL=" + contextURL + ", jobType=" + jobType
				+ ", logLevel=" + logLevel + ", runtimeClassPath=" + Arrays.toString(runtimeClassPath) + ", additionalProperties="
				+ additionalProperties + "]";
	}
}
