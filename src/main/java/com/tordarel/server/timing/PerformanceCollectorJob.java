/*
 * Once initialized and while the node is not stopped, has the injected PerformanceCollector
 * collect data on each run. Any throwable is passed to ExceptionUtils.handleThreadDeath and then
 * logged as a warning.
 */
package com.tordarel.server.timing;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.system.PerformanceCollector;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Periodically collects performance data.
 */
public class PerformanceCollectorJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "performanceCollectorJob";

	private static final Logger LOGGER = Logger.getLogger(PerformanceCollectorJob.class);
	
	private PerformanceCollector performanceCollector;
	
	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("Performance Collector Job STOPPED");
			} else if (isInitialized()) {
				performanceCollector.collectData();
			} else {
				LOGGER.debug("Performance Collector Job still not enabled");
			}
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			// SystemInfoJob and CoreCpuProbeJob log the same message text, so only the logger
			// category shows which job failed.
			LOGGER.warn("Could not update system information", e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("Performance Collector Job enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setPerformanceCollector(PerformanceCollector performanceCollector) {
		this.performanceCollector = performanceCollector;
	}
	
}
