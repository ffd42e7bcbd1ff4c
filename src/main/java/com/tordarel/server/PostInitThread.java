/*
 * Boots the server web application on a separate thread in two stages and lets other threads wait
 * for the first stage. run() calls init(), which builds the Spring context with profiles chosen
 * from configuration, sets up engine plugins, runs installers under an optional database lock, and
 * prepares temp space, job execution and the multi-JVM module. run() then sets the
 * CLOVER_INITIALIZED servlet context attribute under INIT_LOCK and wakes threads blocked in
 * waitUntilInitialized. postInit() runs after that, setting the node status and enabling timers,
 * listeners, the scheduler and JMX listeners. The applicationContext field is filled by init() and
 * read by postInit(), so that order is required.
 */
package com.tordarel.server;

import com.tordarel.commons.dblocker.DBLockException;
import com.tordarel.commons.dblocker.DBLocker;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.IAsyncMessaging;
import com.tordarel.server.cluster.NodeStatusManager;
import com.tordarel.server.commons.logging.CommonLogUtils;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.dataservice.security.SslConfigurationManager;
import com.tordarel.server.dbschema.DbPatches;
import com.tordarel.server.dblock.InitDbLocker;
import com.tordarel.server.dblock.InstallersDbLocker;
import com.tordarel.server.dblock.JGroupsDbLocker;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.events.EventsHelper;
import com.tordarel.server.events.listener.ScheduleEventProcessor;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.ClasspathCollector;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.authority.TemporalRunIdGenerator;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.init.InitBeanPostProcessor;
import com.tordarel.server.init.InitPhase;
import com.tordarel.server.init.InitializationLogger;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.sandbox.URLStreamHandlerInstaller;
import com.tordarel.server.sandbox2.SandboxOperationHandler;
import com.tordarel.server.scheduling.ScheduleManager;
import com.tordarel.server.security.AuthType;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.settings.NodeSettingsManager;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.timing.ClusterInfoGathererJob;
import com.tordarel.server.timing.ClusterNodeCheckJob;
import com.tordarel.server.timing.ClusterNodeTouchJob;
import com.tordarel.server.timing.CoreCpuProbeJob;
import com.tordarel.server.timing.FileEventsJob;
import com.tordarel.server.timing.GarbageManJob;
import com.tordarel.server.timing.GroovyEventsJob;
import com.tordarel.server.timing.JobQueueJob;
import com.tordarel.server.timing.PerformanceCollectorJob;
import com.tordarel.server.timing.SandboxesHomeCheckJob;
import com.tordarel.server.timing.SystemInfoJob;
import com.tordarel.server.timing.WatchDogCleanerJob;
import com.tordarel.server.utils.LogUtils;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.MultiJvmWorkerModule;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.pool.SFTPOpenSSHConfig;
import org.jetel.ctl.debug.DebugJMX;
import org.jetel.ctl.extensions.WTLFunctionRepository;
import org.jetel.graph.runtime.EngineInitializer;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.jmx.CloverJMX;
import org.jetel.plugin.PluginDescriptor;
import org.jetel.plugin.PluginLocation;
import org.jetel.plugin.Plugins;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.persistence.step.StepRepository;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

/**
 * Runs on its own thread named AppInit. Other threads coordinate with it through the static
 * INIT_LOCK monitor and the CLOVER_INITIALIZED servlet context attribute, not through this object.
 */
public class PostInitThread extends Thread {

	/**
	 * Servlet context key under which postInit() stores the product name followed by the version.
	 */
	public static final String APP_ATTRIBUTE_KEY_PRODUCT = "productID";
	
	/**
	 * Only the exact string "true" for this property adds the "test" Spring profile.
	 */
	private static final String PROFILE_TEST_ENABLED_KEY = "profile.test.enabled";
	
	private static Logger log = Logger.getLogger(PostInitThread.class);

	/**
	 * WAR resource directory whose entries become plugin URLs when no external plugin source is
	 * configured.
	 */
	private static final String PLUGINS_PATH ="/WEB-INF/plugins";
	
	private final ServletContext servletContext;
	
	private final ISpringContextFactory contextFactory;
	
	/**
	 * Null until init() has created the context. postInit() dereferences it without a check, so it
	 * must not run before init() has finished.
	 */
	private  ApplicationContext applicationContext;;
	

	/**
	 * Shared by run() and waitUntilInitialized. The attribute is set and notifyAll is called while
	 * holding it, so a waiter cannot check the attribute and then miss the wake-up.
	 */
	private static final Object INIT_LOCK = new Object();
	
	/**
	 * Only stores the arguments. No initialization work happens until the thread is started.
	 */
	public PostInitThread(ServletContext servletContext, ISpringContextFactory contextFactory) {
		super("AppInit");
		this.servletContext = servletContext;
		this.contextFactory = contextFactory; 
	}

	public void run() {
		try {
			log.info("Application initializer activated");
			init();
			// Waiters are released here, before postInit() enables timers, listeners and the
			// scheduler, so a released caller may still see those parts inactive.
			synchronized (INIT_LOCK){
				servletContext.setAttribute("CLOVER_INITIALIZED", Boolean.TRUE);
				INIT_LOCK.notifyAll();
			}
			InitializationLogger.getInstance().stop();
			postInit();
			
			logMemoryStatus();
			logServerStartInfo();
			
		} catch (Throwable e) {
			// The throwable is kept in the servlet context so it can be read after this thread
			// dies. If init() failed, CLOVER_INITIALIZED is never set and waiters end with a
			// TimeoutException. A failure in postInit() happens after the flag is already true.
			servletContext.setAttribute("INITIALIZATION_FAILED_EXCEPTION", e);
			log.error("Could not initialize " + BrandingSupport.getServerProductName(), e);
			// Throwing from run() ends this thread. The wrapped error is also logged just above.
			throw new CloverServerException(e);
		}
	}
	
	/**
	 * Waits until servletContext has attribute "CLOVER_INITIALIZED" and value = Boolean.TRUE
	 * @param servletContext
	 * @param timeOut - time in millis which calling thread is waiting
	 * @throws TimeoutException
	 * @throws InterruptedException 
	 */
	public static void waitUntilInitialized (ServletContext servletContext, long timeOut ) throws InterruptedException{

		// Taken before the lock is acquired, so time spent waiting for the monitor counts against
		// timeOut.
		long startTime =  System.currentTimeMillis();
		synchronized (PostInitThread.INIT_LOCK){
			// The attribute is checked again after every wake-up, because wait returns on
			// notifyAll, after its 5 s limit, or spuriously.
			while (true){
				Boolean initialized =   (Boolean) servletContext.getAttribute("CLOVER_INITIALIZED");
				if (initialized != null && initialized){
					log.debug("Waiting finished. Server initialized; ");
					break;
				}
				
				// The elapsed time is checked only between fixed 5 s waits, so a call can overrun
				// timeOut by up to about 5 s. For example, with timeOut 12000 the checks happen at
				// about 0, 5 and 10 s, and the TimeoutException comes at about 15 s. A negative
				// timeOut throws after the first check unless the server is already initialized.
				if (System.currentTimeMillis() - startTime <= timeOut){
					log.trace("waiting for initialization " );
					// waiting
					try {
						// wait releases INIT_LOCK, which lets run() enter its synchronized block
						// and set the attribute.
						PostInitThread.INIT_LOCK.wait(5000);
					} catch (InterruptedException e) {
							throw e;
					}
				} else {
					throw new TimeoutException("Server is not initialized yet");
				}
			}
		}
	}
	
	/**
	 * Writes the getMemoryStatusInfo() text to the standard-output logger that
	 * CloverServerInitializer provides.
	 */
	private void logMemoryStatus() {
	    String memInfo = getMemoryStatusInfo();
	    CloverServerInitializer.logStdout.info(memInfo);
	}
	
	private void logServerStartInfo() {
		// Gets its beans through contextFactory.getContext() instead of the applicationContext
		// field.
		ServerConfiguration configuration = (ServerConfiguration) contextFactory.getContext().getBean("configuration");
		// When the property is off, both the start-up summary and the browser launch are skipped.
		if (!configuration.getBooleanProperty("logging.server_start_info.enabled")) return;
		
		ClusterInfoGatherer clusterInfoGatherer = (ClusterInfoGatherer) contextFactory.getContext().getBean("clusterInfoGatherer");
		String nodeUrl = clusterInfoGatherer.getNodeHttpUrl();
		// A blank node URL is replaced by a fixed local console address, so the summary and the
		// browser step always receive a URL.
		if (UnicodeBlanks.isBlank(nodeUrl)) {
			nodeUrl = "http://localhost:8083/clover";
		}
		
		// Each location is shown as an absolute path after its property placeholders are expanded.
		String sandboxesLocation = resolvePath(configuration, "sandboxes.home");
		String configFileLocation = configuration.getConfigFileSource().getLocation().getAbsolutePath();
		String logsLocation = resolvePath(configuration, "cloverlogs.dir");
		String tempLocation = resolvePath(configuration, "tempspaces.dir");
		
		logStartupInfo(nodeUrl, sandboxesLocation, configFileLocation, logsLocation, tempLocation);
		openInBrowser(nodeUrl);
	}
	
	/**
	 * Expands placeholders in the raw property value using all configuration properties. A
	 * relative result is made absolute against the JVM working directory by File.getAbsolutePath.
	 */
	private String resolvePath(ServerConfiguration configuration, String property) {
		String supposedPath = configuration.getProperty(property);
		String resolvedPath = new PropertyResolver(configuration.getProperties()).resolve(supposedPath);
		File resolvedDir = new File(resolvedPath);
		return resolvedDir.getAbsolutePath(); 
	}
	
	/**
	 * Prints one labelled line per location, framed by rules of dashes. Each rule is as long as
	 * the config file path plus 30, so a 40-character path gives 70 dashes. The closing rule has
	 * no line separator after it.
	 */
	private void logStartupInfo(String serverUrl, String sandboxesLocation, String configFileLocation, String logsLocation, String tempLocation) {
		StringBuilder sb = new StringBuilder("Server startup info:").append(System.lineSeparator());

		for (int i = 0; i < configFileLocation.length() + 30; i++) {
			sb.append("-");
		}
		sb.append(System.lineSeparator());
		
		sb.append("Server console: ");
		sb.append(serverUrl);
		sb.append(System.lineSeparator());

		sb.append("Sandboxes location: ");
		sb.append(sandboxesLocation);
		sb.append(System.lineSeparator());

		sb.append("Config file location: ");
		sb.append(configFileLocation);
		sb.append(System.lineSeparator());
		
		
		sb.append("Logs location: ");
		sb.append(logsLocation);
		sb.append(System.lineSeparator());

		sb.append("Temp location: ");
		sb.append(tempLocation);
		sb.append(System.lineSeparator());

		for (int i = 0; i < configFileLocation.length() + 30; i++) {
			sb.append("-");
		}
		
		CloverServerInitializer.logStdout.info(sb.toString());
	}
	
	private void openInBrowser(String url) {
		String cmd;
		// Only the lowercased os.name prefix decides the command. Any OS other than macOS or
		// Windows returns without launching anything.
		String os = System.getProperty("os.name").toLowerCase();
		
		if (os.startsWith("mac")) {
			cmd = "open " + url;
		} else if (os.startsWith("win")) {
			cmd = "rundll32 url.dll,FileProtocolHandler " + url;
		} else {
			// not supported
			return;
		}
		
		try {
		    // The process is started but never waited for. Its exit status and output are not
		    // read.
		    Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
		    // do nothing
		}
	}
	
	/**
	 * Builds two lines, one for heap and one for non-heap. MemoryUsage reports -1 when the initial
	 * or maximum size is undefined. Those values are dropped together with their label, so labels
	 * and values stay matched; for example, "(used/max): <used>/<max>" when the initial size is
	 * undefined.
	 */
	public static String getMemoryStatusInfo() {
        MemoryMXBean mm = ManagementFactory.getMemoryMXBean();
        MemoryUsage hu = mm.getHeapMemoryUsage();
        MemoryUsage nhu = mm.getNonHeapMemoryUsage();
        
        StringBuilder sb = new StringBuilder("Available memory:").append(System.lineSeparator());
        sb.append(" Heap memory (");
        // Values are collected in the same order the label parts are appended, so the '/'-joined
        // values line up with a label like "initial/used/max".
        List<String> entryList = new ArrayList<String>();
        if (hu.getInit() >= 0) {
        	sb.append("initial/");
        	entryList.add(Utils.dataSizeDiplayString(hu.getInit()));
        }
        sb.append("used");
        entryList.add(Utils.dataSizeDiplayString(hu.getUsed()));
        if (hu.getMax() >= 0) {
        	sb.append("/max");
        	entryList.add(Utils.dataSizeDiplayString(hu.getMax()));
        }
        sb.append("): ");
        // Joins the entries with '/', with no separator after the last one.
        Iterator<String> it = entryList.iterator();
        while (it.hasNext()) {
        	String entry = it.next();
        	sb.append(entry);
        	if (it.hasNext()) {
        		sb.append('/');
        	}
        }
        sb.append(System.lineSeparator());

        // The list is cleared and reused for the non-heap values, so heap entries do not leak into
        // the second line.
        entryList.clear();
        sb.append(" Non-heap memory (");
        if (nhu.getInit() >= 0) {
        	sb.append("initial/");
        	entryList.add(Utils.dataSizeDiplayString(nhu.getInit()));
        }
        sb.append("used");
        entryList.add(Utils.dataSizeDiplayString(nhu.getUsed()));
        if (nhu.getMax() >= 0) {
        	sb.append("/max");
        	entryList.add(Utils.dataSizeDiplayString(nhu.getMax()));
        }
        sb.append("): ");
        Iterator<String> it2 = entryList.iterator();
        while (it2.hasNext()) {
        	String entry = it2.next();
        	sb.append(entry);
        	if (it2.hasNext()) {
        		sb.append('/');
        	}
        }

        // Unlike the heap line, the non-heap line ends without a line separator.
        return sb.toString();
	}
	
	private void init() {
		ServerConfiguration config = ServerConfiguration.getInstance(servletContext);
		
		// Holds the Spring profiles. "common" is always first, followed by exactly one of
		// "runtime" or "quartz", then "saml" and "test" when their conditions hold.
		List<String> activeProfiles = new ArrayList<String>();
		
		activeProfiles.add("common");

		// The profile choice needs the literal "true". The same property is read again later
		// through getBooleanProperty to choose the runtime paths.
		if ("true".equals(config.getProperty("runtime.embedded.enabled"))) {
			activeProfiles.add("runtime");
		} else {
			activeProfiles.add("quartz");
		}
		
		String strAllowedDomains = config.getProperty("security.authentication.allowed_domains");
		List<AuthType> allowedDomains = AuthType.parseList(strAllowedDomains);
		// The SAML profile is added only when SAML appears in the parsed list of allowed
		// authentication domains.
		if (allowedDomains.contains(AuthType.SAML)) {
			activeProfiles.add("saml");
		}

		// profile used for tests
		if ("true".equals(config.getProperty(PROFILE_TEST_ENABLED_KEY))) {
			activeProfiles.add("test");
		}
		
		String rootDirectory = servletContext.getRealPath("/");
		log.info("Installation path: " + rootDirectory);

       	InitializationLogger.getInstance().switchPhase(InitPhase.APP_CONTEXT);
		// All bean lookups in the rest of init() and in postInit() depend on this context.
		applicationContext = contextFactory.initContext(activeProfiles);
		
		Message.setDecorator(applicationContext.getBean(NodeIdMessageDecorator.class));
		
		// A stored schema patch exception aborts start-up here, before the engine is initialized
		// and before installers run.
		if (DbPatches.getException() != null) {
			throw new RuntimeException(DbPatches.getException());
		}
		
		applicationContext.getBean("beanCreationListener", InitBeanPostProcessor.class).stop();
		
		// following method instantiates some beans
		InstallerManager installerManager = applicationContext.getBean("installerManager", InstallerManager.class);
		
		ClasspathCollector classpathCollector = applicationContext.getBean("classpathCollector", ClasspathCollector.class);
		IAsyncMessaging asyncMessaging = applicationContext.getBean("asyncMessaging", IAsyncMessaging.class);
		
		// following methods instantiate some beans
		NodeStatusManager nodeStatusManager = applicationContext.getBean("nodeStatusManager", NodeStatusManager.class);
		ClusterInfoGatherer clusterInfoGatherer = applicationContext.getBean("clusterInfoGatherer", ClusterInfoGatherer.class);
		// Called only for its side effect; the result is discarded. postInit() calls it again once
		// synchronous messaging is ready.
		clusterInfoGatherer.getCurrentNodeInfo();
		ClusterEventCreator clusterEventCreator = applicationContext.getBean("clusterEventCreator", ClusterEventCreator.class);
		
		SecureParamEncryptorManager.checkIfConfigurationIsValid(config.getProperties());
		
		// From here on this flag separates embedded-runtime start-up from full server start-up.
		boolean runtimeConfig = config.getBooleanProperty("runtime.embedded.enabled");
		
		// following method instantiates some beans
		if (runtimeConfig) {
			log.info("Runtime; Health monitor disabled");
		} else {
			log.info("Initializing health monitor...");
			HealthMonitor healthMonitor = applicationContext.getBean("healthMonitor", HealthMonitor.class);
			healthMonitor.init();
		}

        // Set before the Msg.getMsg calls below that log cluster messages.
        Msg.setMessageSource(applicationContext.getBean("resourceBundleMessageSource", MessageSource.class));

		if (config.getBooleanProperty("sandbox.url.handler.enabled")) {
			log.info("SandboxUrlStreamHandler enabled");
			URLStreamHandlerInstaller.install();
		} else {
			log.info("SandboxUrlStreamHandler disabled");
		}
		
		// Runtime mode only records the starting-up status. Otherwise the status is written inside
		// initJGroups, and Quartz is initialized here but started only in postInit().
		if (runtimeConfig) {
			log.info("Runtime mode; skip starting-up event");
			// NODE status: StartingUp
			nodeStatusManager.createStatusStartup();
		} else {
			initJGroups(config, asyncMessaging, nodeStatusManager);
			
			// following method instantiates some beans
			ScheduleManager scheduleManager = applicationContext.getBean("scheduleManager", ScheduleManager.class);
			scheduleManager.initQuartzScheduler();
			if (clusterInfoGatherer.isClusterEnabled()) {
				log.info(Msg.getMsg("====== ") + Msg.getMsg("LOG_INIT_CLUSTERING"));
			}
			
			// NODE event: StartingUp
			try {
				log.info("Sending starting-up event");
				// A failure to send this event is logged and does not stop start-up.
				clusterEventCreator.startEventStartingUp(); 
			} catch (Exception e) {
				log.error("Cannot send cluster node starting-up event; " + e.getMessage(), e);
			}
		}

		log.info("Initializing engine...");
		InitializationLogger.getInstance().switchPhase(InitPhase.ENGINE);

		// An external plugin source is a comma-separated list of directories. A missing or blank
		// value leaves the list empty, and resolvePluginUrls then uses the WAR plugins instead.
		File enginePluginsDir = classpathCollector.getEnginePluginsDir();
		String enginePluginSrcStr = config.getProperty("engine.plugins.core.src");
		List<File> enginePluginsSrc = new ArrayList<File>();
		if (enginePluginSrcStr != null && !enginePluginSrcStr.trim().isEmpty()) {
			for (String s: StringUtils.split(enginePluginSrcStr, ",")) {
				enginePluginsSrc.add(new File(s));
			}
		}
		
    	// These class-loading modes are set before initEngine so they apply to every plugin it
    	// loads.
    	Plugins.setLazyClassLoading(true);
    	Plugins.setSimpleClassLoading(false);
        
        Logger engineLog = Logger.getLogger(PostInitThread.class);
		try {
	        String engineExtensions = config.getProperty("engine.config.file");
	        
	        URL[] pluginUrls = resolvePluginUrls(servletContext, enginePluginsSrc, enginePluginsDir);

	        ClassLoader contextCL = Thread.currentThread().getContextClassLoader(); // web container context class loader
	        ClassLoader engineCL = null; // in case context classloaders do not contain EngineInitializer.class classloader as successor, null is used
	        
	        
	        // find a class loader in the CL hierarchy that has EngineInitializer.class CL as a successor  
	        while (contextCL != null) {
	        	if (EngineInitializer.class.getClassLoader().equals(contextCL)) {
	        		engineCL = Thread.currentThread().getContextClassLoader();
	        		log.info("Using context classloader as parent for engine plugins: " + engineCL);
	        		break;
	        	}
	        	contextCL = contextCL.getParent();
	        }
	        
	        List<PluginLocation> pluginLocations = new ArrayList<PluginLocation>(); // Collection containing locations of all possible plugins (to be possibly resolved by Engine)
	        for (URL pluginUrl: pluginUrls) {
	        	pluginLocations.add(new PluginLocation(pluginUrl, engineCL));
	        }
	
	        PluginLocation[] plugins = pluginLocations.toArray(new PluginLocation[pluginLocations.size()]);
	        log.info("Engine plugins locations: " + pluginLocations);
	        // forceActivateAllPlugins runs right after initEngine, so the isActive checks below
	        // see every plugin the engine has loaded.
	        EngineInitializer.initEngine(plugins, engineExtensions, null);        
			EngineInitializer.forceActivateAllPlugins();
			StringBuilder sb = new StringBuilder();
			Map<String, PluginDescriptor> pluginDescriptors = Plugins.getPluginDescriptors();
			for(PluginDescriptor pluginDescriptor: pluginDescriptors.values()) {
				sb.append(pluginDescriptor + System.lineSeparator());
			}
			log.info("Engine initialized with plugins: " + System.lineSeparator() + sb);
			// Boolean.parseBoolean treats anything other than "true" (in any case) as false, so a
			// missing property means mismatches are only warned about.
			boolean allPluginsMustBeActive = Boolean.parseBoolean(config.getProperty("engine.plugins.all_must_be_initialized"));
			// Compares the number of plugin locations found with the number of descriptors the
			// engine loaded. For example, 30 URLs and 29 descriptors gives a warning, or a failure
			// when strict mode is set.
			if (pluginUrls.length != pluginDescriptors.size()) {
				String msg = "Engine init failed! Inited plugins:" + pluginDescriptors.size() + ", should be initialized:" + pluginUrls.length;
				if (allPluginsMustBeActive) {
					throw new CloverServerException(msg);
				} else {
					log.warn(msg);
				}
			}
			for (PluginDescriptor plugin: pluginDescriptors.values()) {
				if (!plugin.isActive()) {
					String msg = "Engine plugin init failed. Plugin " + plugin.getId() + " is not active.";
					if (allPluginsMustBeActive) {
						throw new CloverServerException(msg);
					} else {
						log.warn(msg);
					}
				}
			}
			
			// Test wrangler steps are hidden unless wrangler.testMode is true.
			if (!config.getBooleanProperty("wrangler.testMode", false)) {
				//hide test steps
				StepRepository.disableTestSteps();
			}
			
			engineLog.info(WTLFunctionRepository.getCustomFunctions().size() + " wrangler function descriptor(s) loaded.");
			// Function and step loading errors are only logged. They do not stop initialization.
			if (WTLFunctionRepository.getInitializatianException() != null) {
				engineLog.error("Load wrangler functions exception", WTLFunctionRepository.getInitializatianException());
			}
			
			engineLog.info(StepRepository.getStepDescriptors().size() + " wrangler step descriptor(s) loaded.");
			if (StepRepository.getInitializatianException() != null) {
				engineLog.error("Load wrangler steps exception", StepRepository.getInitializatianException());
			}
			
			SandboxOperationHandler sandboxOperationHandler = applicationContext.getBean(SandboxOperationHandler.class);
			FileManager.getInstance().registerHandler(sandboxOperationHandler);
		} catch (RuntimeException | MalformedURLException e) {
			engineLog.fatal("Could not initialize engine", e);
			throw new RuntimeException(e);
		}
		
		InitializationLogger.getInstance().switchPhase(InitPhase.INSTALLATORS);
		
		/* Run installators */
		Exception bootstrapException = null;
		// The lock is acquired before install(). On success it is released with unlock(). After an
		// SQLException or DBLockException only the connection is closed. A runtime exception from
		// install() leaves bootstrapException null, so unlock() is still attempted.
		DBLocker installersLocker = null;
		try {
			// acquire dblock
			if (isDbLockerEnabled(config)) {
				// The locker receives a fresh connection from getConnection() and is responsible
				// for closing it through unlock() or closeConnection().
				installersLocker = new InstallersDbLocker(config.getProperty("cluster.node.id"), getConnection());
				installersLocker.lock();
			} else {
				log.warn("System database locking is disabled by configuration property, multiple cluster nodes may update the database in parallel.");
			}
			installerManager.install();
		} catch (SQLException | DBLockException e) {
			bootstrapException = e;
			throw new CloverServerException(e);
		} finally {
			// release dblock - if no exception was thrown, release the dblock normally; if an exception was thrown, only close the connection
			if (installersLocker != null) {
				try {
					if (bootstrapException == null) {
						installersLocker.unlock();
					} else {
						installersLocker.closeConnection();
					}
				} catch (DBLockException e) {
					log.error(e);
					// An unlock failure is rethrown only when nothing failed earlier, so it cannot
					// replace the original exception.
					if (bootstrapException == null) {
						throw new CloverServerException(e);
					}
				}
			}
		}
		
		// The engine's default authority proxy is switched to the server bean only after the
		// installers have run.
		ServerAuthorityProxy authorityProxy = applicationContext.getBean("serverAuthorityProxy", ServerAuthorityProxy.class);
		IAuthorityProxy.setDefaultProxy(authorityProxy);
		
		InitializationLogger.getInstance().switchPhase(InitPhase.UNRESOLVED_TASKS);
		
		if (runtimeConfig) {
			log.info("Runtime mode; skip startup status creation");
		} else {
			EventsHelper eventsHelper = applicationContext.getBean("eventsHelper", EventsHelper.class);
			eventsHelper.solveUnresolvedTaskLogs();
		}

		TemporalRunIdGenerator temporalRunIdGenerator = applicationContext.getBean("temporalRunIdGenerator", TemporalRunIdGenerator.class);
		temporalRunIdGenerator.init();
		
		InitializationLogger.getInstance().switchPhase(InitPhase.TEMP_SPACES);
		
		// Temp spaces are initialized before the temp file manager that follows.
		TempSpaceManager tempSpaceManager = applicationContext.getBean("tempSpaceManager", TempSpaceManager.class);
		tempSpaceManager.initialize();

		TempFileManager tmgr = applicationContext.getBean("tempFileManager", TempFileManager.class);
		tmgr.initialize();
		
		InitializationLogger.getInstance().switchPhase(InitPhase.JOB_EXECUTOR);
		
		// turn on job executor (queue); 
		JobExecutor jobExecutor = applicationContext.getBean("jobExecutor", JobExecutor.class);
		// Marks the job executor as initialized only after temp spaces and temp files are set up.
		jobExecutor.setInitialized();
			
		// turn on asynchronous messaging in clusterInfoGatherer
		clusterInfoGatherer.setAsyncMessagingReady();
		
		if (runtimeConfig) {
			log.info("Runtime mode; skipping initialization of heartbeat");
		} else {
			// NODE Event: heartbeat
			try {
				// Heartbeat failures are logged so start-up can continue.
				clusterEventCreator.startEventHeartBeat();
			} catch (Exception e) {
				log.error("Cannot send cluster node heartbeat; " + e.getMessage(), e);
			}
		}
		
		//disable TieHandler logging
		java.util.logging.Logger.getLogger("com.sun.xml.ws.server.sei.TieHandler").setLevel(Level.OFF);
		
		//run actions needed after server is initialized
		installerManager.afterServerInitialized();
		
		//init multi jvm module
		InitializationLogger.getInstance().switchPhase(InitPhase.MULTI_JVM);
		MultiJvmWorkerModule multiJvmModule = applicationContext.getBean("multiJvmModule", MultiJvmWorkerModule.class);
		// The module is only initialized here. postInit() starts it with startModule().
		multiJvmModule.initialize();
		
		InitializationLogger.getInstance().switchPhase(InitPhase.INITIALIZED);
	}
	
	/**
	 * Takes the JGroups lock when enabled, reads the cluster nodes' async addresses and
	 * initializes async messaging with them. In the finally block, the starting-up status is
	 * written even when locking or messaging failed, and before the lock is released. Unlike the
	 * installer block, unlock() is attempted after a failure as well, and its error is rethrown
	 * only when no earlier error occurred.
	 */
	private void initJGroups(ServerConfiguration config, IAsyncMessaging asyncMessaging, NodeStatusManager nodeStatusManager) {
		log.info("Initializing jgroups...");
		
		// init jgroups
		Exception bootstrapException = null;
		InitDbLocker jgLocker = null;
		try {
			// acquire dblock
			if (isDbLockerEnabled(config)) {
				jgLocker = new JGroupsDbLocker(config.getProperty("cluster.node.id"), getConnection());
				jgLocker.lock();
			} else {
				log.warn("System database locking is disabled by configuration property, multiple cluster nodes may update the database in parallel.");
			}
			List<String> clusterNodesAndAsyncAddresses = nodeStatusManager.getNodesAsyncAddresses();
			asyncMessaging.init(clusterNodesAndAsyncAddresses);
		} catch (SQLException | DBLockException e) {
			bootstrapException = e;
			throw new CloverServerException(e);
		} finally {
			// NODE status: starting-up
			nodeStatusManager.createStatusStartup();
			// release dblock
			if (jgLocker != null) {
				try {
					jgLocker.unlock();
				} catch (DBLockException e) {
					log.error(e);
					if (bootstrapException == null) {
						throw new CloverServerException(e);
					}
				}
			}
		}
	}
	
	/**
	 * Runs after waiters have been released and depends on beans that init() has already prepared.
	 */
	private void postInit() {
		ServerConfiguration config = applicationContext.getBean("configuration", ServerConfiguration.class);
		boolean runtimeConfig = config.getBooleanProperty("runtime.embedded.enabled");
		
		//initialize function for parsing openssh configuration files
		SFTPOpenSSHConfig.setOpenSSHConfigPath(config.getProperty("openssh.config.file"));
		
		MultiJvmWorkerModule multiJvmModule = applicationContext.getBean("multiJvmModule", MultiJvmWorkerModule.class);
		
		NodeSettingsManager nodeSettingsManager = applicationContext.getBean("settingsNodeManager", NodeSettingsManager.class);
		NodeStatusManager nodeStatusManager = applicationContext.getBean("nodeStatusManager", NodeStatusManager.class);
		SuspensionManager suspensionManager = applicationContext.getBean("suspensionManager", SuspensionManager.class);
		
		// set the server status to READY or to SUSPENDED if the node is configured as suspended 
		boolean nodeSuspended = nodeSettingsManager.isNodeSuspended();
		//if node is suspended, server status must be set to suspended
		if (nodeSuspended) {
			suspensionManager.doSuspendThisStartingNode();
		} else {
			// if node is not suspended and multijvm is enabled, status is not changed here
			if (!multiJvmModule.isMultiJvmEnabled()) {
				Response statusResponse = nodeStatusManager.changeStatusReady(null, true);
				// The status actually reached is read from the response bean. If it is not READY,
				// a warning is logged, and in runtime mode it is also written to standard output.
				if(!NodeStatus.Status.READY.equals(((NodeStatus) statusResponse.getBean()).getStatus())) {
					log.warn("Server status was not changed to requested state (READY), but to " + ((NodeStatus) statusResponse.getBean()).getStatus()
							+ ". Status description:\n" + ((NodeStatus) statusResponse.getBean()).getStatusDescription());
					if (runtimeConfig) {
						CloverServerInitializer.logStdout.warn(
								"ETL runtime is not in the expected state after initialization: {}. Status description:\n{}",
								((NodeStatus) statusResponse.getBean()).getStatus(), ((NodeStatus) statusResponse.getBean()).getStatusDescription());
					}
				}
			}
		}

		// turn on synchronous messaging
		log.info("Enabling synchronous messaging...");
		
		// Order used: system info job first, then the synchronous-messaging flag, then a fresh
		// node-info read that can use it, then the gatherer job.
		SystemInfoJob systemInfoJob = applicationContext.getBean("systemInfoJob", SystemInfoJob.class);
		systemInfoJob.setInitialized();
		ClusterInfoGatherer clusterInfoGatherer = applicationContext.getBean("clusterInfoGatherer", ClusterInfoGatherer.class);
		clusterInfoGatherer.setSyncMessagingReady();
		clusterInfoGatherer.getCurrentNodeInfo();
		ClusterInfoGathererJob clusterInfoGathererJob = applicationContext.getBean("clusterInfoGathererJob", ClusterInfoGathererJob.class);
		clusterInfoGathererJob.setInitialized();
		
		SecureParamEncryptorManager secureParamEncryptorManager =  applicationContext.getBean("secureParamEncryptor", SecureParamEncryptorManager.class);
		logSecureParamStatus(secureParamEncryptorManager);
		// The encryptor is passed to the gatherer after its status has been logged. A null bean
		// only skips the logging.
		clusterInfoGatherer.setSecureParametersEcryptor(secureParamEncryptorManager);
		
		HealthMonitor healthMonitor = applicationContext.getBean("healthMonitor", HealthMonitor.class);
		// Called in every mode, including runtime mode where init() skipped healthMonitor.init().
		healthMonitor.setInitialized();
		
		// turn on and initialize listeners
		if (runtimeConfig) {
			log.info("Runtime; Listeners disabled");
		} else {
			// Event listeners start only on a full server that is not suspended.
			if (!nodeSuspended) {
				log.info("Enabling listeners...");
				EventListenerManager eventListener = applicationContext.getBean("eventListenerManager", EventListenerManager.class);
				Response response = eventListener.startup();
				if (log.isTraceEnabled()) {
					log.trace(response);
				}
			}
		}
		
		// turn on timers (watchdog)
		log.info("Enabling timers...");
		// These timer jobs are enabled in every mode and even on a suspended node.
		FileEventsJob fileEventsJob = applicationContext.getBean("fileEventsJob", FileEventsJob.class);
		fileEventsJob.setInitialized();
		GarbageManJob garbageManJob = applicationContext.getBean("garbageManJob", GarbageManJob.class);
		garbageManJob.setInitialized();
		GroovyEventsJob groovyEventsJob = applicationContext.getBean("groovyEventsJob", GroovyEventsJob.class);
		groovyEventsJob.setInitialized();
		ClusterNodeCheckJob clusterNodeCheckJob = applicationContext.getBean("clusterNodeCheckJob", ClusterNodeCheckJob.class);
		clusterNodeCheckJob.setInitialized();
		ClusterNodeTouchJob clusterNodeTouchJob = applicationContext.getBean("clusterNodeTouchJob", ClusterNodeTouchJob.class);
		clusterNodeTouchJob.setInitialized();
		WatchDogCleanerJob watchDogCleanerJob = applicationContext.getBean("watchDogCleanerJob", WatchDogCleanerJob.class);
		watchDogCleanerJob.setInitialized();
		SandboxesHomeCheckJob sandboxesHomeCheckJob = applicationContext.getBean("sandboxesHomeCheckJob", SandboxesHomeCheckJob.class);
		sandboxesHomeCheckJob.setInitialized();
		
		// scheduler
		if (runtimeConfig) {
			log.info("Runtime; Scheduler disabled");
		} else {
			log.info("Enabling scheduler...");
			ScheduleManager scheduleManager = (ScheduleManager) applicationContext.getBean("scheduleManager");
			
			ScheduleEventProcessor scheduleEventProcessor = applicationContext.getBean("scheduleEventProcessor", ScheduleEventProcessor.class);
			// The schedule event processor, job queue and performance jobs are initialized even on
			// a suspended node. Only the Quartz start is skipped.
			scheduleEventProcessor.setInitialized();
			
			if (!nodeSuspended) {
				scheduleManager.startQuartzScheduler();
			}
			
			log.info("Initalizing JobQueue...");
			JobQueue jobQueue = applicationContext.getBean("jobQueue", JobQueue.class);
			jobQueue.postInit();
			JobQueueJob jobQueueJob = applicationContext.getBean("jobQueueJob", JobQueueJob.class);
			jobQueueJob.setInitialized();
			
			log.info("Initalizing perfomance logging...");
			CoreCpuProbeJob cpuProbeJob = applicationContext.getBean("cpuProbeJob", CoreCpuProbeJob.class);
			cpuProbeJob.setInitialized();
			PerformanceCollectorJob performanceCollectorJob = applicationContext.getBean("performanceCollectorJob", PerformanceCollectorJob.class);
			performanceCollectorJob.setInitialized();
		}

		LogUtils.logMemoryStatus(log);
		
		String version = CloverVersionInfo.getInstance().getVersion();
		log.info("Initialization complete");
		
		String productIdentifier;
		
		// Cluster mode takes precedence over runtime mode. A clustered runtime node is named with
		// the cluster node product name.
		if (clusterInfoGatherer.isClusterEnabled()) {
			productIdentifier = BrandingSupport.getClusterNodeProductName() + " " + version;
		} else if (runtimeConfig) {
			productIdentifier = BrandingSupport.getRuntimeProductName() + " " + version;
		} else {
			productIdentifier = BrandingSupport.getServerProductName() + " " + version;
		}
		
		String startUpTime = null;
		// Shown only when the start time attribute is a Long. The time is truncated to whole
		// seconds, so 83400 ms gives " @83 sec".
		if (servletContext.getAttribute("clover.application.startupTime") instanceof Long) {
			Long tmpStartTime = (Long) servletContext.getAttribute("clover.application.startupTime");
			long tmpCloverTime = System.currentTimeMillis() - tmpStartTime;
			startUpTime = " @" + TimeUnit.MILLISECONDS.toSeconds(tmpCloverTime) + " sec";
		}
		
		log.info("====== " + productIdentifier + " Started" + (startUpTime != null ? startUpTime : ""));
		CloverServerInitializer.logStdout.info("=== " + productIdentifier + " Started" + (startUpTime != null ? startUpTime : "") + " ===");
		servletContext.setAttribute(APP_ATTRIBUTE_KEY_PRODUCT, productIdentifier);
		
		if (clusterInfoGatherer.isClusterEnabled()) {
			log.info(Msg.getMsg("====== ") + Msg.getMsg("LOG_INIT_FINISHED_CLUSTER", clusterInfoGatherer.getNodeHttpUrl()));
		}
		
		//solve unresolved jobs
		if (runtimeConfig) {
			if (log.isDebugEnabled()) {
				log.debug("Runtime mode; skipping solving unresolved jobs");
			}
		} else {
			// Unresolved graphs are handled before the JMX execution listener is registered below.
			applicationContext.getBean("localExecutionManager", JobRegistry.class).solveUnresolvedGraphs();
		}
		
		if (!runtimeConfig) {
			DataServiceJobManager dataServiceJobs = applicationContext.getBean("dataServiceJobManager", DataServiceJobManager.class);
			dataServiceJobs.initialize();
			applicationContext.getBean("sslConfigManager", SslConfigurationManager.class).initialize();
			try {
				// Data services and SSL are initialized before the started-up event. Failure to
				// send the event is only logged.
				applicationContext.getBean("clusterEventCreator", ClusterEventCreator.class).startStartedUpEvent();
			} catch (Exception e) {
				log.error("Could not sent startup event", e);
			}
		}
		
		//register DebugJMXListener to debug notification if JobDebugService
		JobDebugService ctlDebugSupport = applicationContext.getBean("ctlDebugSupport", JobDebugService.class);
		JobRegistry execMgr = applicationContext.getBean("localExecutionManager", JobRegistry.class);
		NotificationListener debugNotificationListener = ctlDebugSupport.createJMXNotificationListener();
		NotificationFilter debugNotificationFilter = ctlDebugSupport.createNotificationFilter();
		// The same debug listener and filter are registered with both DebugJMX and CloverJMX. The
		// execution manager's listener gets every CloverJMX notification, because its filter is
		// null.
		DebugJMX.getInstance().addNotificationListener(debugNotificationListener, debugNotificationFilter, null);

		//register JobExecutionListener to JMX notifications
		CloverJMX.getInstance().addNotificationListener(execMgr.createJMXNotificationListener(), null, null);
		CloverJMX.getInstance().addNotificationListener(debugNotificationListener, debugNotificationFilter, null);

		// log system configuration (version, vm, os)
		CommonLogUtils.logSystemConfiguration(log, BrandingSupport.getServerProductName() + " Core");

		// start the multi JVM module
		multiJvmModule.startModule();
		
		// Reports incompatible libraries as the last start-up step, after the multi-JVM module has
		// started.
		LibraryManager libMgr = (LibraryManager) applicationContext.getBean("libraryManager");
		libMgr.logIncompatibleLibraries();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void logSecureParamStatus(SecureParamEncryptorManager secureParamEncryptor) {
		if (secureParamEncryptor != null) {
			try {
				Response secureParamFunctionalityTestResponse = secureParamEncryptor.isSecureParamFunctionalityAvailable();
				if (Boolean.FALSE.equals(secureParamFunctionalityTestResponse.getBean())) {
					log.info("Secure parameters are not working");
				}
				if (secureParamFunctionalityTestResponse.getType() == Response.ResponseType.error) {
					for (Message msg: (List<Message>) secureParamFunctionalityTestResponse.getErrorMessages()) {
						log.error(msg.getMessageText(), msg.getException());
					}
				}
			} catch (CloverServerException e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Uses the WAR plugin directory when no external source is given, otherwise the subdirectories
	 * of each readable external directory. It then always appends the subdirectories of
	 * enginePluginsDir. For example, external /x with subdirectories a and b, plus a plugins dir
	 * holding c, gives three URLs in that order.
	 */
	private URL[] resolvePluginUrls(ServletContext servletContext, List<File> enginePluginsSrc, File enginePluginsDir) throws MalformedURLException {
		List<URL> pluginUrls = new LinkedList<URL>();
		if (enginePluginsSrc == null || enginePluginsSrc.isEmpty()) {
	        Set<String> pluginWebPaths = servletContext.getResourcePaths(PLUGINS_PATH);
	        log.info("Plugins WAR paths: " + pluginWebPaths);
	        // getResourcePaths returns null when the WAR directory is missing, and that aborts
	        // engine initialization.
	        if (pluginWebPaths == null) {
	        	throw new IllegalStateException("No Engine plugin found at resource path " + PLUGINS_PATH);
	        }
	        for(String webPath: pluginWebPaths) {
				// Every entry directly under the WAR plugin path is added as a URL, without a
				// directory check.
				pluginUrls.add(servletContext.getResource(webPath)); /* This resource list will be put in classloader */
	        }
		} else {
			log.info("Plugins external path: " + enginePluginsSrc);
	        for (File pluginsDir: enginePluginsSrc) {
	        	if (pluginsDir.isDirectory() && Files.isReadable(pluginsDir.toPath())) {
	        		addPluginSubdirectories(pluginsDir, pluginUrls);
	        	} else {
	        		log.warn("Plugin dir " + pluginsDir + " is not a readable directory.");
	        	}
	        }
		}
        log.info("Plugins locations basic: " + pluginUrls);
        addPluginSubdirectories(enginePluginsDir, pluginUrls);
        log.info("Plugins location: " + pluginUrls);

    	return pluginUrls.toArray(new URL[pluginUrls.size()]);
	}
	
	/**
	 * Adds only immediate subdirectories and ignores plain files. A null, missing or non-directory
	 * argument adds nothing, and so does a null result from listFiles.
	 */
	private void addPluginSubdirectories(File pluginsDir, List<URL> pluginUrls) throws MalformedURLException {
		if (pluginsDir != null && pluginsDir.exists() && pluginsDir.isDirectory()) {
			File[] pluginSubdirs = pluginsDir.listFiles();
			if (pluginSubdirs != null) {
				for (File pluginSubdir: pluginSubdirs) {
					if (pluginSubdir.isDirectory()) {
						pluginUrls.add(pluginSubdir.toURI().toURL());
					}
				}
			}
		}
	}
	
	// returns true if using system database access is synchronized (dblocker enabled)
	private boolean isDbLockerEnabled(ServerConfiguration config) {
		// Reads a single property. When it is off, the installer and JGroups steps run without a
		// database lock.
		return config.getBooleanProperty("dblocker.enabled");
	}
	
	// returns a connection to be used to access the system database
	private Connection getConnection() throws SQLException {
		// Uses the factory's current context and returns a new connection on every call. The
		// caller's locker owns it.
		DataSource ds = (DataSource) contextFactory.getContext().getBean("mainDataSource");
		return ds.getConnection();
	}
	
	/**
	 * initContext is called once from init() with the chosen profiles. getContext is read
	 * afterwards by getConnection and logServerStartInfo, so it has to return the context that
	 * initContext built.
	 */
	public interface ISpringContextFactory {
		
		ApplicationContext initContext(List<String> activeProfiles);
		
		ApplicationContext getContext();
		
	}
}
