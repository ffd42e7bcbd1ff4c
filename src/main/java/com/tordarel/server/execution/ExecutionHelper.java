/*
 * Builds the runtime settings for server job runs and handles their per-run logging, recovery
 * after failures and temp cleanup. buildRuntimeContext fills a fresh or copied
 * GraphRuntimeContext, taking each setting first from the execution command, then from the job
 * configuration in JobConfigService, then from the value the context already holds. It also adds
 * reserved properties such as run, sandbox and user identifiers. Job log appenders come from a
 * JobLoggingHelper that init must create first, and are released through releaseJobLogger. Other
 * methods mark leftover unfinished run records as UNKNOWN, clear temp files of earlier runs and
 * build a fingerprint string.
 */
package com.tordarel.server.execution;

import com.tordarel.commons.crypt.Base64;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.commons.logging.JobLoggingHelper;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.authority.ClasspathCollector;
import com.tordarel.server.authority.ExecutionContext;
import com.tordarel.server.authority.ExecutionContexts;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.resp.Classpath;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.worker.WorkerManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implements ApplicationContextAware so that Spring passes in the context;
 * getAuthorityProxyInstance looks up the authority proxy bean from it.
 */
public class ExecutionHelper implements ApplicationContextAware {
    
    private static Logger log = Logger.getLogger(ExecutionHelper.class);
    
    public static final String EXECUTION_HELPER_BEAN_NAME = "executionHelper";

    private static final String RUN_ID_PROPERTY = "RUN_ID";
    private static final String ROOT_RUN_ID_PROPERTY = "ROOT_RUN_ID";
    private static final String PARENT_RUN_ID_PROPERTY = "PARENT_RUN_ID";
    private static final String CLOVER_USERNAME_PROPERTY = "CLOVER_USERNAME";
    public static final String SANDBOX_CODE_PROPERTY = "SANDBOX_CODE";
    public static final String SANDBOX_ROOT_PROPERTY = "SANDBOX_ROOT";
    public static final String GRAPH_FILE_PROPERTY = "GRAPH_FILE";
    private static final String JOB_FILE_PROPERTY = "JOB_FILE";
    private static final String NODE_ID_PROPERTY = "NODE_ID";

    /**
     * buildAdditionalProperties sets every one of these nine names on each call, in both the
     * run-record and no-run-record branches. A value of the same name from recycled, configured or
     * command properties is therefore always overwritten.
     */
    public static final Set<String> RESERVED_PROPERTY_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(RUN_ID_PROPERTY,
            ROOT_RUN_ID_PROPERTY, PARENT_RUN_ID_PROPERTY, CLOVER_USERNAME_PROPERTY, SANDBOX_CODE_PROPERTY, SANDBOX_ROOT_PROPERTY,
            GRAPH_FILE_PROPERTY, JOB_FILE_PROPERTY, NODE_ID_PROPERTY)));

    /**
     * The fingerprint packs values 0 to 255 into chars. ISO-8859-1 maps each such char to exactly
     * one byte, so the packed values come through getBytes unchanged.
     */
    private static final String ISO_8859_1_CHARSET = "ISO-8859-1";
    private static final String MD5_ALGORITHM = "MD5";

    public static final String SANDBOX_PREFIX = "SANDBOX_";
    
    /**
     * Name of the temp location that getDebugDataDir looks up for each run id.
     */
    public static final String CLOVER_DEBUG_DIR_NAME = "clover-debug";
    
	/**
	 * Configuration key whose value createAndBindJobAppender passes to Charset.forName as the job
	 * log encoding.
	 */
	public static final String JOB_APPENDER_ENCODING_KEY = "logging.appender.jobs.encoding";

    private JobConfigService graphConfigManager;
    private SandboxManager2 sandboxManager;
    private ServerConfiguration configuration;     
    private PersistenceService persistenceService;
    private ClusterInfoGatherer clusterInfoGatherer;
    private ServerEventCreator serverEventCreator;
    private SecurityService security;
    private ServerLicenseManager registrationManager;
    private TempFileManager tempFileManager;
    private RunRecordManager runRecordHelper;
    private ClasspathCollector classpathCollector;
    private WorkerManager workerManager;
    /**
     * Not injected: init creates it, and it stays null until init has run.
     */
    private JobLoggingHelper jobLoggingHelper;
    
    /**
     * Used only by createFingerPrint, for the available processor count and the JVM version.
     */
    private OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    
    /**
     * Set by Spring through setApplicationContext and used only to look up the authority proxy
     * bean.
     */
    private ApplicationContext applicationContext;

    /**
     * Must run before any appender method, because those methods delegate to the jobLoggingHelper
     * created here.
     */
    public void init() {
        
		// logger names whose messages are logged into the job log
		final List<String> jobLoggerNames = Arrays.asList(
				"org.jetel",
				"com.tordarel.server",
				"com.tordarel.server.job",
				"com.tordarel.server.graph",
				"com.tordarel.server.job.graph",
				"com.tordarel.server.job.wrangler",
				"com.tordarel.server.graph.runtime",
				"com.tordarel.server.worker"
				);
        
        // The helper is given the list of logger names it treats as job loggers.
        jobLoggingHelper = new JobLoggingHelper(jobLoggerNames);
        
        // Each chained call registers one more logger name. The Kafka entry also gets two regex
        // filters whose patterns match messages starting with the consumer and producer
        // configuration dumps.
        jobLoggingHelper.addLoggerToAppend("org.jetel")
				.addLoggerToAppend("com.opensys")
				.addLoggerToAppend("org.apache.parquet")
				.addLoggerToAppend("org.apache.poi")
				.addLoggerToAppend("org.apache.kafka", 
						JobLoggingHelper.createRegexFilter("^ConsumerConfig values:.*"),
						JobLoggingHelper.createRegexFilter("^ProducerConfig values:.*"))
				.addLoggerToAppend(JobManager.JOB_LOGGER.getName())
				.addLoggerToAppend("Tracking");
    }
    
	/**
	 * Returns null when the run record is not persistent, so callers must handle a null appender.
	 * Otherwise the log level comes from the command, falls back to job configuration and finally
	 * to DEBUG. The file at the run record's log location is removed before the appender is bound.
	 */
	public Appender createAndBindJobAppender(IRuntimeEnvironment environment) {
		// Non-persistent runs get no job log file at all.
		if (!environment.getJobExecutionCommand().isPersistentRunRecord()) {
			return null;
		}
		
		final ExecutionContext executionContext = ExecutionContexts.forEnvironment(environment);
		Level logLevel = (Level) resolveLogLevel(executionContext).getValue();
		
		// resolveLogLevel yields a null value when neither the command nor the job configuration
		// sets a level. The run then logs at DEBUG, and the warning names the sandbox and job file
		// when a run record exists.
		if (logLevel == null) {
			String sandboxCode = "UNKNOWN";
			String jobFile = "UNKNOWN";
			logLevel = Level.DEBUG;
			
			if (environment.getRunRecord() != null) {
				sandboxCode = environment.getRunRecord().getSandboxCode();
				jobFile = environment.getRunRecord().getJobFile();
			}

			log.warn("Could not evaluate log level for job " + sandboxCode + "#"
					+ jobFile + ", using DEBUG as default");
		}

		String jobAppenderPattern = configuration.getProperty("logging.appender.jobs.pattern_layout");
		String encoding = configuration.getProperty(JOB_APPENDER_ENCODING_KEY);
		String logPath = runRecordHelper.getLogLocation(environment.getRunRecord());

		// The old file is removed so that the new appender starts from an empty file instead of
		// continuing one left by an earlier run with the same log location.
		deleteExistingLogFile(logPath);

		return jobLoggingHelper.createAndBindAppender(logLevel, logPath, jobAppenderPattern, Charset.forName(encoding),
				environment.getRunRecord().getId());
	}

	/**
	 * Replaces the given job appender by a new one with the given log level.
	 * 
	 * @param logLevel new log level of logging appender
	 * @param runRecordId
	 * @param logLocation location where the log should be saved
	 * @param jobAppenderPattern pattern layout of logging appender
	 * @param encoding encoding used by logging appender
	 * @param currentAppender currently used appender for logging, which will be
	 *            switched by new one
	 * @return new logging appender
	 */
	public Appender updateAppenderLogLevel(Level logLevel, long runRecordId, String logLocation,
			String jobAppenderPattern, Charset encoding, Appender currentAppender) {
		// Delegates to the helper, which swaps the given appender for one at the new level using
		// the same file, pattern and encoding.
		return jobLoggingHelper.updateAppenderLogLevel(logLevel, runRecordId, logLocation, jobAppenderPattern, encoding,
				currentAppender);
	}

	/**
	 * Counterpart of createAndBindJobAppender; the appender and run id should be the ones that
	 * method bound.
	 */
	public void releaseJobLogger(Appender appender, long runRecordId) {
		jobLoggingHelper.releaseJobAppender(appender, runRecordId);
	}
	
	/**
	 * A null path or a missing file is a no-op. A failed delete is only logged, so appender
	 * creation still goes ahead with the existing file.
	 */
	private void deleteExistingLogFile(String path) {
		if (path == null) {
			return;
		}
		
		Path pathObj = Paths.get(path);
		
		if (!Files.exists(pathObj)) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Log file " + path + " already exists and will be replaced.");
		}

		try {
			Files.delete(pathObj);
		} catch (Exception e) {
			log.error("Could not delete log file " + path, e);
		}
	}
	
	public GraphRuntimeContext createGraphRuntimeContext(Sandbox sandbox, String jobFile) {
	    // With no base context, the defaults for every setting come from a new
	    // GraphRuntimeContext.
	    return createGraphRuntimeContext(sandbox, jobFile, (GraphRuntimeContext) null);
	}

	public GraphRuntimeContext createGraphRuntimeContext(Sandbox sandbox, String jobFile, GraphRuntimeContext copy) {
		return buildRuntimeContext(ExecutionContexts.forSandbox(sandbox, jobFile), copy);
	}

	public GraphRuntimeContext createGraphRuntimeContext(Sandbox sandbox, String jobFile, TransformationGraph graph) {
	    // The graph's own runtime context serves as the base, so values it already holds become
	    // the defaults for anything the command and the configuration leave unset.
	    final GraphRuntimeContext copy = graph.getRuntimeContext();
		return buildRuntimeContext(ExecutionContexts.forGraph(sandbox, jobFile, graph), copy);
	}

	public GraphRuntimeContext createGraphRuntimeContext(TransformationJob job) {
		// The job supplies the whole environment (sandbox, command, run record); with no base
		// context, defaults come from a new GraphRuntimeContext.
		return buildRuntimeContext(ExecutionContexts.forEnvironment(job), null);
	}

	/**
	 * Settings are resolved in this order: command value, then job configuration value, then the
	 * value already in runtimeContext. Example for verbose mode: if the command gives true, the
	 * result is true whatever the configuration says. If the command gives null and the
	 * configuration is unset, the copied context's value stays. A configuration value of the wrong
	 * type raises CloverServerException.
	 */
	private GraphRuntimeContext buildRuntimeContext(ExecutionContext context,
			GraphRuntimeContext copy) {
		Sandbox sandbox = context.getSandbox();
		String jobFile = context.getJobFile();
		GraphExecutionCommand cmd = context.getGraphExecutionCommand();
		RunRecord runRecord = context.getRunRecord();
		
        // The copy is duplicated, not changed, so the caller's context keeps its values; its
        // settings act as the defaults passed to the resolve calls below.
        GraphRuntimeContext runtimeContext = copy != null ? copy.createCopy() : new GraphRuntimeContext();
        
        final Properties additionalProperties = buildAdditionalProperties(context);
		// These include the reserved run, sandbox and user properties built by
		// buildAdditionalProperties.
		runtimeContext.addAdditionalProperties(additionalProperties);
		
		// Classloader caching has no command override; only the job configuration can change it.
		runtimeContext.setClassLoaderCaching(resolveBooleanFromConfig(PropertyKey.classloader_caching, context, runtimeContext.isClassLoaderCaching()));

		boolean configEmbeddedEnabled = configuration.getBooleanProperty("runtime.embedded.enabled");
		runtimeContext.setEmbeddedRun(configEmbeddedEnabled);

		// Stays false unless the worker is enabled and embedded runs are off. In any other case a
		// worker request in the command or configuration is ignored.
		boolean isWorkerExecution = false;

		// worker execution is possible only when the worker is enabled and embedded run is off
		if (workerManager.isWorkerEnabled() && !configEmbeddedEnabled) {
			isWorkerExecution = resolveBooleanProperty(PropertyKey.worker_execution, cmd != null ? cmd.getWorkerExecution() : null, context, runtimeContext.isWorkerExecution());
		}

		runtimeContext.setWorkerExecution(isWorkerExecution);

		String runtimeCpCmd = cmd != null ? cmd.getClasspath() : null;
		String compileCpCmd = cmd != null ? cmd.getCompileClasspath() : null;

		// Either classpath is null when neither the command nor the configuration supplies it; the
		// collector combines both with the sandbox.
		String runtimeCp = resolveStringProperty(PropertyKey.classpath, runtimeCpCmd, context);
		String compileCp = resolveStringProperty(PropertyKey.compile_classpath, compileCpCmd, context);

		final Classpath classpath = classpathCollector.buildClasspath(sandbox, runtimeCp, compileCp);
		runtimeContext.setRuntimeClassPath(classpath.getRuntimeClasspathResources());
		
		URL[] compileCpUrls = classpathCollector.getCompileResourceUrls(classpath.getCompileClasspathResources());
		runtimeContext.setCompileClassPath(compileCpUrls);
		
		// The command's job type wins. Without a command, the type is derived from the graph or
		// file name only when there is no base context; with a base context, the copied job type
		// is kept.
		if (cmd != null) {
		    runtimeContext.setJobType(cmd.getJobType());
		} else if (copy == null) {
		    runtimeContext.setJobType(resolveJobType(context.getGraph(), jobFile));
		}

		// Off by default. When on, the context URL is a file URL of the sandbox root with a
		// trailing slash; otherwise it is the sandbox URL built from the sandbox code.
		boolean useLocalContextUrl = resolveBooleanFromConfig(PropertyKey.use_local_context_url, context, false);

		try {
			URL contextUrl = useLocalContextUrl ? FileUtils.getFileURL(FileUtils.appendSlash(sandboxManager.getSandboxRootPath(sandbox)))
					: SandboxUrlUtils.getSandboxUrl(sandbox.getCode());
			runtimeContext.setContextURL(contextUrl);
			// The job URL is resolved relative to the context URL, or set to null when there is no
			// job file.
			runtimeContext.setJobUrl(jobFile != null ? FileUtils.getFileURL(contextUrl, jobFile).toString() : null);
		} catch (MalformedURLException e) {
			// Only logged. The remaining settings are still applied, and a URL not set here keeps
			// its value from the base context.
			log.error("Context URL is not valid.", e);
		}
		// A null event graph run gives a proxy bound to the system read-only user (see
		// getAuthorityProxyInstance).
		runtimeContext.setAuthorityProxy(getAuthorityProxyInstance(context.getEventGraphRun()));
		
		// Configuration only; the configured value must be an Integer, or CloverServerException is
		// thrown.
		runtimeContext.setTrackingInterval(resolveIntegerFromConfig(PropertyKey.tracking_interval, context, runtimeContext.getTrackingInterval()));
		
		runtimeContext.setVerboseMode(resolveBooleanProperty(PropertyKey.verbose_mode, cmd != null ? cmd.getVerboseMode() : null, context, runtimeContext.isVerboseMode()));
		
		runtimeContext.setTokenTracking(resolveBooleanFromConfig(PropertyKey.jobflow_token_tracking, context, runtimeContext.isTokenTracking()));
		
		JobConfigService.PropertyValue logLevelValue = resolveLogLevel(context);
		// The second argument is true when the level came from the command. A level taken from
		// configuration keeps the flag from the configuration's value, and the level may be null
		// when neither source sets one.
		runtimeContext.setLogLevel((Level) logLevelValue.getValue(), logLevelValue.isFromJobProperties());
		
		runtimeContext.setEdgeDebugging(resolveBooleanProperty(PropertyKey.debug_mode,
        		cmd != null ? cmd.isEdgeDebugging() : null, context, runtimeContext.isEdgeDebugging()));
        
        String locale = resolveStringPropertyWithDefault(PropertyKey.locale,
                cmd != null ? cmd.getLocale() : null, context, runtimeContext.getLocale());
		runtimeContext.setLocale(locale);
		
		String timeZone = resolveStringPropertyWithDefault(PropertyKey.time_zone,
				cmd != null ? cmd.getTimeZone() : null, context, runtimeContext.getTimeZone());
		runtimeContext.setTimeZone(timeZone);
		
		runtimeContext.setSkipCheckConfig(resolveBooleanProperty(PropertyKey.skip_check_config,
				cmd != null ? cmd.getSkipCheckConfig() : null, context, runtimeContext.isSkipCheckConfig()));
		
		runtimeContext.setQueueable(resolveBooleanProperty(PropertyKey.queueable, 
				cmd != null ? cmd.isQueueable() : null, context, runtimeContext.isQueueable()));
		
		// Force execution is never read from configuration: it comes from the command, or else
		// stays as in the base context.
		runtimeContext.setForceExecution(cmd != null ? cmd.isForceExecution() : runtimeContext.isForceExecution());
		
		// Run ids, cluster node and log location are copied only when a run record exists;
		// otherwise the base context's values stay.
		if (runRecord != null) {
		    runtimeContext.setRunId(runRecord.getId());
	        runtimeContext.setParentRunId(runRecord.getParentRunId());
            runtimeContext.setClusterNodeId(runRecord.getNodeId());
            runtimeContext.setLogLocation(runRecordHelper.getLogLocation(runRecord));
		}
	    
	    if (cmd != null) {
	        runtimeContext.setExecutionGroup(cmd.getExecutionGroup());
	        runtimeContext.setExecutionLabel(cmd.getExecutionLabel());
	        // A run is synchronized exactly when the command's execution type is PARTITION_WORKER.
	        runtimeContext.setSynchronizedRun(cmd.getExecutionType() == RunRecord.ExecutionType.PARTITION_WORKER);
            runtimeContext.setParentSubgraphComponentId(cmd.getParentSubgraphComponentId());
            runtimeContext.setMetadataProvider(cmd.getMetadataProvider());
            // These two flags are overwritten only when the command sets them, so a null leaves
            // the base context's value.
            if (cmd.isValidateRequiredParameters() != null) {
                runtimeContext.setValidateRequiredParameters(cmd.isValidateRequiredParameters());
            }
            if (cmd.getFastPropagateExecution() != null) {
                runtimeContext.setFastPropagateExecution(cmd.getFastPropagateExecution());
            }
            runtimeContext.setParentGraphInputPortsConnected(cmd.getConnectedParentGraphInputPorts());
            runtimeContext.setParentGraphOutputPortsConnected(cmd.getConnectedParentGraphOutputPorts());
            
            // CTL debugging arguments - breakpoints are set only when CTL debug is enabled
            if (Boolean.TRUE.equals(cmd.getCtlDebugEnabled())) {
                runtimeContext.setCtlDebug(true);
                // A null breakpoint list leaves the base context's breakpoints in place while CTL
                // debugging is still switched on.
                if (cmd.getCtlBreakpoints() != null) {
                	runtimeContext.setCtlBreakpoints(cmd.getCtlBreakpoints());
                }
                runtimeContext.setCtlBreakpointsEnabled(cmd.isCtlBreakpointsEnabled());
            } // if (Boolean.TRUE.equals(cmd.getCtlDebugEnabled()))
            
            runtimeContext.setForceParentJvm(cmd.isForceParentJvm());
            
			// Unlike the other command-only settings in this block, this one falls back to job
			// configuration when the command value is null.
			runtimeContext.setAllowSuspendedNode(resolveBooleanProperty(PropertyKey.allow_suspended_node, cmd.isAllowSuspendedNode(), context, runtimeContext.isAllowSuspendedNode()));
	    }
		
		return runtimeContext;
	}

	public Properties getAdditionalParamaters(IRuntimeEnvironment environment) {
		// Public entry point that builds the same property set buildRuntimeContext adds, from a
		// runtime environment.
		return buildAdditionalProperties(ExecutionContexts.forEnvironment(environment));
	}
	
	/**
	 * Later sources overwrite earlier ones: recycled properties, then the job's configured
	 * properties, then command properties, then the reserved names. Example: recycled FOO=a and
	 * configured FOO=b with no command value gives FOO=b.
	 */
	private Properties buildAdditionalProperties(ExecutionContext context) {
		Sandbox sandbox = context.getSandbox();
		String jobFile = context.getJobFile();
		JobExecutionCommand cmd = context.getJobExecutionCommand();
		RunRecord runRecord = context.getRunRecord();
		
        Properties properties = new Properties();
        if (cmd != null && cmd.getRecycledProperties() != null) {
            properties.putAll(cmd.getRecycledProperties());
        }
        properties.putAll(graphConfigManager.getJobAdditionalPropsForGraph(sandbox.getCode(), jobFile));
        if (cmd != null && cmd.getProperties() != null) {
        	properties.putAll(cmd.getProperties());
        }

        properties.setProperty(SANDBOX_CODE_PROPERTY, sandbox.getCode());
        
        // SANDBOX_ROOT is the sandbox root path only on a node where the sandbox is local; on any
        // other node it is an empty string, never absent.
        if (sandbox.isLocalOnNode(clusterInfoGatherer.getNodeId())) {
        	// sandbox root path is set only on nodes where the sandbox is local
        	properties.setProperty(SANDBOX_ROOT_PROPERTY, String.valueOf(sandboxManager.getSandboxRootPath(sandbox)));
        } else {
        	properties.setProperty(SANDBOX_ROOT_PROPERTY, ""); 
        }

        // GRAPH_FILE and JOB_FILE always hold the same value, an empty string when there is no job
        // file.
        properties.setProperty(GRAPH_FILE_PROPERTY, jobFile != null ? jobFile : "");
        properties.setProperty(JOB_FILE_PROPERTY, jobFile != null ? jobFile : "");
        
        if (runRecord != null) {
        	properties.put(RUN_ID_PROPERTY, Long.toString(runRecord.getId()));
        	
            // A run without a root or parent run uses its own id. Example: a top-level run with id
            // 42 gets RUN_ID, ROOT_RUN_ID and PARENT_RUN_ID all set to "42".
            if (runRecord.getRootRunId() != null) {
            	properties.put(ROOT_RUN_ID_PROPERTY, Long.toString(runRecord.getRootRunId()));
            } else {
            	properties.put(ROOT_RUN_ID_PROPERTY, Long.toString(runRecord.getId()));
            }
            
			if (runRecord.getParentRunId() != null) {
				properties.put(PARENT_RUN_ID_PROPERTY, Long.toString(runRecord.getParentRunId()));
			} else {
				properties.put(PARENT_RUN_ID_PROPERTY, Long.toString(runRecord.getId()));
			}
			
        	properties.put(CLOVER_USERNAME_PROPERTY, runRecord.getUser().getUsername());
        	
        	properties.setProperty(NODE_ID_PROPERTY, runRecord.getNodeId());
        } else {
        	// Without a run record, all three ids are "0". The user is the system read-only user,
        	// and the node is the current node.
        	properties.put(RUN_ID_PROPERTY, "0");
        	properties.put(ROOT_RUN_ID_PROPERTY, "0");
        	properties.put(PARENT_RUN_ID_PROPERTY, "0");
        	properties.put(CLOVER_USERNAME_PROPERTY, security.getSystemReadOnlyUser().getUsername());
        	properties.put(NODE_ID_PROPERTY, clusterInfoGatherer.getNodeId());
        }
        
        return properties;
	}

    /**
     * A non-null command value wins outright; only a null falls through to job configuration.
     */
    private Boolean resolveBooleanProperty(PropertyKey key, Boolean commandValue, ExecutionContext context, Boolean defaultValue) {
        if (commandValue != null) {
            return commandValue;
        }
        return resolveBooleanFromConfig(key, context, defaultValue);
    }

    /**
     * An unset configuration value returns the default. No strings are parsed, so any non-Boolean
     * value, including the text "true", raises CloverServerException.
     */
    private Boolean resolveBooleanFromConfig(PropertyKey key, ExecutionContext context, Boolean defaultValue) {
        JobConfigService.PropertyValue value = graphConfigManager.getPropertyValue(key, context);
        
        Object objectValue = value.getValue();
        
        if (objectValue == null) { 
            return defaultValue;
        }
        
        if (objectValue instanceof Boolean) {
			return (Boolean) objectValue;
		}
        
        throw new CloverServerException("Job configuration property '" + key.name() + "' has not a boolean value: "
                + objectValue);
    }

    @SuppressFBWarnings(value="UPM_UNCALLED_PRIVATE_METHOD", justification="This method is not used now, but I keep it here just for completeness. It can be use in the future.")
    private Integer resolveIntegerProperty(PropertyKey key, Integer commandValue, ExecutionContext context, Integer defaultValue) {
        if (commandValue != null) {
            return commandValue;
        }
        return resolveIntegerFromConfig(key, context, defaultValue);
    }

    /**
     * Same rule as the boolean variant: only an Integer object is accepted, and any other type,
     * such as a Long, raises CloverServerException.
     */
    private Integer resolveIntegerFromConfig(PropertyKey key, ExecutionContext context, Integer defaultValue) {
		JobConfigService.PropertyValue value = graphConfigManager.getPropertyValue(key, context);

		Object objectValue = value.getValue();

		if (objectValue == null) {
			return defaultValue;
		}

		if (objectValue instanceof Integer) {
			return (Integer) objectValue;
		}

		throw new CloverServerException("Job configuration property '" + key.name() + "' has not an integer value: "
                + objectValue);
    }

    /**
     * Returns null when neither the command nor the configuration supplies a value.
     */
    private String resolveStringProperty(PropertyKey key, String commandValue, ExecutionContext context) {
        return resolveStringPropertyWithDefault(key, commandValue, context, null);
    }
    
    private String resolveStringPropertyWithDefault(PropertyKey key, String commandValue, ExecutionContext context,
            String defaultValue) {
        if (commandValue != null) {
            return commandValue;
        }
        return resolveStringFromConfig(key, context, defaultValue);
    }

    /**
     * Unset returns the default, a String is returned as is, and any other type raises
     * CloverServerException.
     */
    private String resolveStringFromConfig(PropertyKey key, ExecutionContext context, String defaultValue) {
		JobConfigService.PropertyValue value = graphConfigManager.getPropertyValue(key, context);

		Object objectValue = value.getValue();

		if (objectValue == null) {
			return defaultValue;
		}

		if (objectValue instanceof String) {
			return (String) objectValue;
		}

		throw new CloverServerException("Job configuration property '" + key.name() + "' has not a string value: "
                + objectValue);
    }

	/**
	 * Never returns null. A command level gives a value flagged true, an unset configuration gives
	 * a null value flagged false, and a configured Level is returned with its own flag. Any other
	 * configured type raises CloverServerException.
	 */
	private JobConfigService.PropertyValue resolveLogLevel(ExecutionContext context) {
		GraphExecutionCommand cmd = context.getGraphExecutionCommand();
		Level logLevelCommand = cmd != null ? cmd.getLogLevel() : null;

		if (logLevelCommand != null) {
			return new JobConfigService.PropertyValue(logLevelCommand, true);
		}

		JobConfigService.PropertyValue value = graphConfigManager.getPropertyValue(PropertyKey.log_level, context);

		if (value.getValue() == null) {
			return new JobConfigService.PropertyValue(null, false);
		}

		if (value.getValue() instanceof Level) {
			return value;
		}

		throw new CloverServerException("Job configuration property '" + PropertyKey.log_level.name()
                + "' has not valid value: " + value.getValue());
	}

	/**
	 * Queries each of the five unfinished statuses separately for the given node, limited by the
	 * given date. Each query marks its records and raises its own event.
	 */
	public void solveUnresolvedGraphs(String clusterNodeId, Date date) {
	    failUnresolvedRunRecords(Result.RUNNING, clusterNodeId, date);
	    failUnresolvedRunRecords(Result.READY, clusterNodeId, date);
	    failUnresolvedRunRecords(Result.ENQUEUED, clusterNodeId, date);
	    failUnresolvedRunRecords(Result.N_A, clusterNodeId, date);
	    failUnresolvedRunRecords(Result.WAITING, clusterNodeId, date);
	}

    /**
     * Each matching record becomes UNKNOWN and gets a stop time if it has none. The failure
     * message is appended after any existing message, separated by a space.
     */
    private void failUnresolvedRunRecords(Result status, String clusterNodeId, Date date) {
        RunRecordFilter filter = new RunRecordFilter();
        filter.setStatus(status);
        filter.setNodeId(clusterNodeId);
        filter.setDateTo(date);
        List<RunRecord> failedRecords = persistenceService.findRunRecords(filter, null, 0, -1);
        List<RunRecord> failedRecordsList = new ArrayList<RunRecord>();
        try {
            for (RunRecord runRecord : failedRecords) {
                log.warn("found unresolved RunRecord:" + runRecord);
                runRecord.setStatus(Result.UNKNOWN);
                if (runRecord.getStopTime() == null) {
                    runRecord.setStopTime(new Date());
                }
                String errMessage = null;
                // The message names the failed node only when clustering is enabled.
                if (clusterInfoGatherer.isClusterEnabled()) {
                    errMessage = "Unexpected failure of cluster node \"" + clusterNodeId + "\" while this job was running! See server logs.";
                } else {
                    errMessage = "Unexpected failure has occurred while this job was running! See server logs.";
                }
                if (runRecord.getErrMessage() == null) {
                    runRecord.setErrMessage(errMessage);
                } else {
                    runRecord.setErrMessage(runRecord.getErrMessage() + " " + errMessage);
                }
                persistenceService.updateRunRecord(runRecord);
                failedRecordsList.add(runRecord);
            }
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // The finally block raises the event for records already updated even when a later
            // update throws. The exception is then rethrown after logging.
            if (failedRecordsList.size() > 0) {
                serverEventCreator.startEventJobUnresolved(failedRecordsList);
            }
        }
    }

    public File getDebugDataDir(long runId) {
        // Looks up the per-run debug location under the temp file manager for the given run id.
        return tempFileManager.findFile(CLOVER_DEBUG_DIR_NAME, runId);
    }
    
    public String getFingerPrint() {
        // Never throws: any failure is logged and a fixed fallback string is returned instead.
        try {
            return createFingerPrint();
        } catch (Exception e) {
            log.info("Cannot create finger-print: " + e.getMessage());
            log.debug(e.getMessage(), e);
            return "FPE";
        }
    }

    /**
     * The message is one packed char, four chars of seconds since the epoch, the registration
     * code, "|" and the JVM version. Four hex digits of its MD5 digest are put in front, and the
     * result is Base64-encoded. All but the last two encoded chars are then reversed. The
     * timestamp makes the result differ between calls made in different seconds.
     */
    private String createFingerPrint() throws Exception {
        String cloverHash = registrationManager.getRegistrationCode();

        int cpuCount = osMXBean.getAvailableProcessors(); // This returns a number 1-n of available processors.

        int version = 0;
        if (version >= 8) {
            log.debug("FP Version too high - can be 0-7... Using 7");
            version = 7;
        }

        // Example: 8 available processors give a count of 7, and 1 processor gives 0; large counts
        // are capped so the value fits in five bits.
        int count = Math.max(0, cpuCount - 1);// can be 0-n... but should be 0-31
        if (count >= 32) {
            log.debug("Number of CPUs is too high. Using 32.");
            count = 31;
        }

        // With version 0 and 8 processors, this char has code 7.
        char firstCharacter = (char) ((version << 5) | count); // version in the top three bits, CPU count in the
                                                               // lower five bits

        String strTimestamp = toBigEndianString((int) (System.currentTimeMillis() / 1000L)); // seconds from epoch as
                                                                                             // integer

        String vmVersion = runtimeMXBean.getVmVersion();
        StringBuilder combinedVector = new StringBuilder().append(firstCharacter).append(strTimestamp).append(cloverHash)
                .append("|").append(vmVersion);
        byte[] unhashedVector = combinedVector.toString().getBytes(ISO_8859_1_CHARSET);

        log.trace("message prepared");

        MessageDigest digest = MessageDigest.getInstance(MD5_ALGORITHM);
        digest.update(unhashedVector);

        log.trace("digest algorithm prepared");

        // Only the first four hex chars of the digest are kept.
        String md5hex = StringUtils.bytesToHexString(digest.digest());

        String hash = md5hex.substring(0, 4);

        log.trace("digest finished");

        String encoded = Base64.encodeBytes(new StringBuilder().append(hash).append(combinedVector).toString()
                .getBytes(ISO_8859_1_CHARSET));
        // Example: an encoding "ABCDEFGH" becomes "FEDCBA" followed by "GH"; the last two chars,
        // where Base64 padding appears, stay in place.
        String fingerPrint = new StringBuilder(encoded.substring(0, encoded.length() - 2)).reverse().toString()
                + encoded.substring(encoded.length() - 2);

        log.trace("fingerprint finished");

        return fingerPrint;
    }

    /**
     * Emits four chars holding one byte each, most significant first. Example: 0x01020304 gives
     * chars with codes 1, 2, 3 and 4; negative values work because each byte is masked.
     */
    private String toBigEndianString(int value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i >= 0; i--) {
            sb.append((char)(0xFF & (value >> (i*8))));
        }
        return sb.toString();
    }

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Returns new instance of {@link ServerAuthorityProxy} for the given job.
	 * If job is <code>null</code>, the proxy uses the system read only user.
	 * 
	 * @param job
	 * @return new instance of {@link ServerAuthorityProxy}
	 */
    public IAuthorityProxy getAuthorityProxyInstance(TransformationJob job) {
        // The proxy is taken from the application context, so setApplicationContext must have been
        // called first.
        final ServerAuthorityProxy serverAuthorityProxy = (ServerAuthorityProxy) applicationContext
                .getBean("serverAuthorityProxy");
        if (job != null) {
            serverAuthorityProxy.setRuntimeEnvironment(job);
        } else {
            serverAuthorityProxy.setUser(security.getSystemReadOnlyUser());
        }
        return serverAuthorityProxy;
    }

    /**
     * Static, so it needs no injected state. A graph without a static job type counts as DEFAULT;
     * with no graph, the type comes from the job file name.
     */
    public static JobType resolveJobType(TransformationGraph graph, String jobFile) {
        if (graph != null) {
            if (graph.getStaticJobType() != null) {
                return graph.getStaticJobType().getBaseType();
            } else {
                return JobType.DEFAULT;
            }
        } else {
            return JobType.baseTypeFromFileName(jobFile);
        }
    }
    
    /**
     * Cleans old temp files from previous runs, if not needed anymore. 
     */
    public void clearObsoleteTempFiles(RunRecord runRecord) {
        // Selects earlier runs of the same sandbox and job file that are in none of the five
        // unfinished statuses and whose root run id differs from this run's. Errors are only
        // logged, so a failed cleanup never stops the calling run.
        try {

            if (log.isDebugEnabled()) {
                log.debug("Clearing temp files from previous runs of " + runRecord.getSandboxCode() + "#"
                        + runRecord.getJobFile());
            }

            RunRecordFilter filter = new RunRecordFilter();
            filter.setSandboxId(runRecord.getSandboxId());
            filter.setJobFile(runRecord.getJobFile());
            filter.setNotStatusList(Result.N_A, Result.READY, Result.ENQUEUED, Result.RUNNING, Result.WAITING);
            filter.setNotRootRunId(runRecord.getRootRunId());

            Set<Long> clearedRunIds = tempFileManager.cleanTempFiles(filter);

            if (log.isDebugEnabled()) {
                log.debug("Cleared temp files from " + clearedRunIds.size() + " runs.");
            }

        } catch (Exception e) {
            log.error("An error occurred while clearing temp files", e);
        }
    }


    @Resource
    public void setGraphConfigManager(JobConfigService graphConfigManager) {
        this.graphConfigManager = graphConfigManager;
    }

    @Resource
    public void setSandboxManager(SandboxManager2 sandboxManager) {
        this.sandboxManager = sandboxManager;
    }

    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Resource(name="persistenceService")
    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.serverEventCreator = serverEventCreator;
	}

	@Resource
	public void setLi(ServerLicenseManager registrationManager) {
		this.registrationManager = registrationManager;
	}

	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		this.tempFileManager = tempFileManager;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}

	@Resource
	public void setClasspathCollector(ClasspathCollector classpathCollector) {
		this.classpathCollector = classpathCollector;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
    
    
}
