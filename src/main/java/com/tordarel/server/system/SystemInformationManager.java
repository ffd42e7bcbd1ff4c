/*
 * Keeps the latest system usage sample taken from a pluggable SystemUsageProvider, and skips
 * provider work while the embedded-runtime property is true. Configuration and provider must be
 * set before init. Each updateSystemInformation call takes a fresh sample, fills its missing
 * values from the previous one through mergeInfo and stores the result. getSystemUsage returns
 * null until the first update. The compute methods pass straight to the provider.
 */
package com.tordarel.server.system;

import com.tordarel.server.config.ServerConfiguration;

import javax.annotation.Resource;

/**
 * Class for sampling running TordaRel Server environment for environmental information.
 *
 */
public class SystemInformationManager {

	/** Spring bean name */
	public static final String BEAN_NAME = "systemInformationManager";
	
	private SystemUsageProvider informationProvider;
	
	private ServerConfiguration configuration;
	
	private SystemUsageInfo lastSystemUsage;
	
	/**
	 * Samples the provider and fills values it could not get from the previous sample.
	 */
	public void updateSystemInformation() {
		// With no provider or in embedded runtime, the previous sample stays as it is.
		if (informationProvider != null && !isRuntime()) {
			SystemUsageInfo systemUsage = informationProvider.getSystemUsage();
			// Example: if the new sample has swap free -1 and the last had 2048, the stored sample
			// shows 2048.
			systemUsage.mergeInfo(lastSystemUsage);
			lastSystemUsage = systemUsage;
		}
	}
		
	/**
	 * Unlike updateSystemInformation, this does not check for a missing provider.
	 */
	public double computeSystemCpuLoadAverage() {
		return informationProvider.computeSystemCpuLoadAverage();
	}

	public double computeProcessCpuLoadAverage() {
		return informationProvider.computeProcessCpuLoadAverage();
	}

	public SystemUsageInfo getSystemUsage() {
		return lastSystemUsage;
	}	
	
	public void init() {
		initProvider();
	}
	
	public void dispose() {
		if (informationProvider != null) {
			informationProvider.dispose();
		}
	}
	
	private void initProvider() {
		// When not embedded, a provider must already be set.
		if (!isRuntime())
			informationProvider.init();
	}	
	
	private boolean isRuntime() {
		return configuration.getBooleanProperty("runtime.embedded.enabled");
	}
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setInformationProvider(SystemUsageProvider informationProvider) {
		this.informationProvider = informationProvider;
	}
	
}
