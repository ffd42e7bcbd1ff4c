// Stand-in for the ETL engine's registry of the engine's plugins, filled from the plugin locations at engine start.
package org.jetel.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Plugins {

	private static final Logger logger = LogManager.getLogger(Plugins.class);

	private static final Map<String, PluginDescriptor> descriptors = new LinkedHashMap<>();
	private static volatile boolean lazyClassLoading;
	private static volatile boolean simpleClassLoading;

	private Plugins() {
	}

	public static void setLazyClassLoading(boolean lazy) {
		lazyClassLoading = lazy;
	}

	public static boolean isLazyClassLoading() {
		return lazyClassLoading;
	}

	public static void setSimpleClassLoading(boolean simple) {
		simpleClassLoading = simple;
	}

	public static boolean isSimpleClassLoading() {
		return simpleClassLoading;
	}

	/** Reads the descriptors of the given locations; a location without a readable plugin.xml is skipped. */
	public static synchronized void init(PluginLocation[] locations) {
		descriptors.clear();
		if (locations == null) {
			return;
		}
		for (PluginLocation location : locations) {
			try {
				PluginDescriptor descriptor = new PluginDescriptor(location);
				if (descriptors.containsKey(descriptor.getId())) {
					logger.warn("Plugin " + descriptor.getId() + " found twice, " + location + " ignored");
					continue;
				}
				descriptors.put(descriptor.getId(), descriptor);
				if (!lazyClassLoading) {
					descriptor.activate();
				}
			} catch (Exception e) {
				logger.warn("Plugin at " + location + " cannot be loaded: " + e.getMessage());
			}
		}
	}

	public static synchronized void activateAllPlugins() {
		for (PluginDescriptor descriptor : descriptors.values()) {
			descriptor.activate();
		}
	}

	public static synchronized Map<String, PluginDescriptor> getPluginDescriptors() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(descriptors));
	}

	public static synchronized PluginDescriptor getPluginDescriptor(String pluginId) {
		return descriptors.get(pluginId);
	}

	/** The extensions of all plugins for an extension point. */
	public static synchronized List<Extension> getExtensions(String pointId) {
		List<Extension> result = new ArrayList<>();
		for (PluginDescriptor descriptor : descriptors.values()) {
			result.addAll(descriptor.getExtensions(pointId));
		}
		return result;
	}

	public static synchronized void clear() {
		descriptors.clear();
	}
}
