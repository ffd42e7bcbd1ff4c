/*
 * Once initialized and while the node is not stopped, asks the injected CpuLoadAverageCollector to
 * collect data on each run. Failures are passed to ExceptionUtils.handleThreadDeath and then
 * logged as a warning.
 */
package com.tordarel.server.timing;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.commons.system.CpuLoadAverageCollector;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class CoreCpuProbeJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "cpuProbeJob";

	private static final Logger LOGGER = Logger.getLogger(CoreCpuProbeJob.class);
	
	private CpuLoadAverageCollector cpuLoadCollector;

	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("Core CPU Probe Job STOPPED");
			} else if (isInitialized()) {
				//collect data
				cpuLoadCollector.collectData();
			} else {
				LOGGER.debug("Core CPU Probe Job still not enabled");
			}
		} catch (Throwable e) {
			// The throwable goes to handleThreadDeath before the warning is written, so that
			// handling happens first.
			ExceptionUtils.handleThreadDeath(e);
			LOGGER.warn("Could not update system information", e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("Core CPU Probe Job enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setCpuLoadAverageCollector(CpuLoadAverageCollector cpuLoadCollector) {
		this.cpuLoadCollector = cpuLoadCollector;
	}
}
