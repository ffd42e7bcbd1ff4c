/*
 * Once initialized and while the node is not stopped, asks the injected SystemInformationManager
 * to update system information on each run. Failures go through ExceptionUtils.handleThreadDeath
 * and are then logged as a warning.
 */
package com.tordarel.server.timing;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.system.SystemInformationManager;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Periodically collects system information.
 */
public class SystemInfoJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "systemInfoJob";

	private static final Logger LOGGER = Logger.getLogger(SystemInfoJob.class);
	
	private SystemInformationManager systemInformationManager;

	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("System Information Job STOPPED");
			} else if (isInitialized()) {
				systemInformationManager.updateSystemInformation();
			} else {
				LOGGER.debug("System Information Job still not enabled");
			}
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			// This text matches the warnings of CoreCpuProbeJob and PerformanceCollectorJob, so
			// the SystemInfoJob logger category is what identifies this job.
			LOGGER.warn("Could not update system information", e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("System Information Job enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setSystemInformationManager(SystemInformationManager systemInformationManager) {
		this.systemInformationManager = systemInformationManager;
	}
	
}
