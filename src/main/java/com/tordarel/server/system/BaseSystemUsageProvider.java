/*
 * Builds a usage snapshot from the JVM's standard operating-system management bean and a separate
 * OS bean, and hands CPU-load averages to an injected collector. getSystemUsage fills load
 * average, process and system CPU load and file-descriptor counts, and subclasses add platform
 * fields to the same object. setCpuLoadAverageCollector must run before either compute method is
 * called. init and dispose do nothing here.
 */
package com.tordarel.server.system;

import com.tordarel.server.commons.system.CpuLoadAverageCollector;
import com.tordarel.server.commons.system.OperatingSystemBean;
import com.tordarel.server.commons.system.OperatingSystemBeanImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.annotation.Resource;

/**
 * Basic implementation of external source of system information
 */
public abstract class BaseSystemUsageProvider implements SystemUsageProvider {

	/**
	 * Created eagerly for each instance; subclasses reach it through getOperatingSystemBean, which
	 * they may override.
	 */
	private OperatingSystemBean osBean = new OperatingSystemBeanImpl();

	private OperatingSystemMXBean osMXBean;
	
	private CpuLoadAverageCollector cpuLoadCollector;
	
	@Override
	public SystemUsageInfo getSystemUsage() {
		SystemUsageInfo info = new SystemUsageInfo();
		// The JDK bean returns a negative load average where the platform offers none, and
		// mergeInfo later treats a negative value as missing.
		info.setSystemLoadAverage(getOperatingSystemMXBean().getSystemLoadAverage());

		info.setProcessCpuLoad(getOperatingSystemBean().getProcessCpuLoad());
		info.setSystemCpuLoad(getOperatingSystemBean().getSystemCpuLoad());

		info.setOpenFileDescriptorCount(getOperatingSystemBean().getOpenFileDescriptorCount());
		info.setMaxFileDescriptorCount(getOperatingSystemBean().getMaxFileDescriptorCount());
		return info;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.tordarel.server.system.SystemUsageProvider#computeSystemCpuLoadAverage()
	 */
	@Override
	public double computeSystemCpuLoadAverage() {
		// Needs the collector injected first; until then this field is null.
		return cpuLoadCollector.getSystemCpuLoadAverage();
	}
	/*
	 * (non-Javadoc)
	 * @see com.tordarel.server.system.SystemUsageProvider#computeProcessCpuLoadAverage()
	 */
	@Override
	public double computeProcessCpuLoadAverage() {
		return cpuLoadCollector.getProcessCpuLoadAverage();
	}
	
	@Override
	public void init() {
		//nothing to initialize
	}

	@Override
	public void dispose() {
		//this method may be overridden if destructor is needed
	}
	
	protected OperatingSystemBean getOperatingSystemBean() {
		return osBean;
	}
	
	protected OperatingSystemMXBean getOperatingSystemMXBean() {
		// Fetched on first use and cached for later samples.
		if (osMXBean == null) {
			osMXBean = ManagementFactory.getOperatingSystemMXBean();
		}
		return osMXBean;
	}
	
	@Resource
	public void setCpuLoadAverageCollector(CpuLoadAverageCollector cpuLoadCollector) {
		this.cpuLoadCollector = cpuLoadCollector;
	}
}
