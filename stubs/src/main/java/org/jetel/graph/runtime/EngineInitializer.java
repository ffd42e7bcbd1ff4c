// Stand-in for the ETL engine's engine start-up and graph initialisation.
package org.jetel.graph.runtime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.enums.EnabledEnum;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.jmx.CloverJMX;
import org.jetel.plugin.PluginLocation;
import org.jetel.plugin.Plugins;

public final class EngineInitializer {

	private static final Logger logger = LogManager.getLogger(EngineInitializer.class);

	private static volatile boolean initialized;
	private static final Properties engineProperties = new Properties();

	private EngineInitializer() {
	}

	/**
	 * Starts the engine: loads the plugins of the given locations and the engine settings file
	 * (a properties file; its entries become system properties unless already set).
	 *
	 * @param logHost unused; kept for the callers' signature
	 */
	public static synchronized void initEngine(PluginLocation[] pluginLocations, String configFile, Object logHost) {
		if (configFile != null && !configFile.trim().isEmpty()) {
			try (InputStream in = new FileInputStream(configFile.trim())) {
				engineProperties.load(in);
				for (String name : engineProperties.stringPropertyNames()) {
					if (System.getProperty(name) == null) {
						System.setProperty(name, engineProperties.getProperty(name));
					}
				}
			} catch (IOException e) {
				logger.warn("Engine configuration file " + configFile + " cannot be read: " + e.getMessage());
			}
		}
		Plugins.init(pluginLocations);
		CloverJMX.registerMBean();
		initialized = true;
		logger.info("Engine initialized with " + Plugins.getPluginDescriptors().size() + " plugins");
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void forceActivateAllPlugins() {
		Plugins.activateAllPlugins();
	}

	/**
	 * Prepares a graph to run: binds its runtime context, initialises its dictionary, checks it
	 * unless the context skips the check, and initialises its enabled components.
	 */
	public static void initGraph(TransformationGraph graph, GraphRuntimeContext runtimeContext)
			throws ComponentNotReadyException, GraphConfigurationException {
		if (runtimeContext != null) {
			graph.setRuntimeContext(runtimeContext);
		}
		graph.getDictionary().init();
		GraphRuntimeContext context = graph.getRuntimeContext();
		if (context == null || !Boolean.TRUE.equals(context.isSkipCheckConfig())) {
			ConfigurationStatus status = graph.checkConfig(null);
			if (status.isError()) {
				throw new GraphConfigurationException("Graph " + graph.getId() + " is not valid:\n" + status, status.toException());
			}
		}
		for (Node node : graph.getNodes().values()) {
			if (node.getEnabled() != EnabledEnum.DISABLED && node.getEnabled() != EnabledEnum.NEVER_RUNNABLE && !node.isInitialized()) {
				node.init();
			}
		}
		graph.setInitialized(true);
	}

	public static synchronized void shutdown() {
		Plugins.clear();
		initialized = false;
	}
}
