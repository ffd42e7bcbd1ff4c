/*
 * Reads operating system and process figures from the platform MXBean. Each extended figure is
 * taken from the com.sun.management interface that the running JVM's bean implements, and is -1
 * when the bean lacks that interface. The system CPU load can be overridden with a forced value.
 */
package com.tordarel.server.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * {@link OperatingSystemBean} reading the platform's operating system MXBean; the extended figures
 * come from the {@code com.sun.management} extensions where the JVM offers them.
 */
public class OperatingSystemBeanImpl implements OperatingSystemBean {

	/**
	 * Volatile so that a value set from one thread is seen by readers on other threads without
	 * locking; null means the load is measured.
	 */
	private volatile Double forcedSystemCpuLoad;

	private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	private com.sun.management.OperatingSystemMXBean extended() {
		// Returns null when the bean is not the extended type; each caller then turns this into
		// -1.
		return osBean instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) osBean : null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public double getSystemCpuLoad() {
		// The field is read once into a local, so a concurrent reset to null between the check and
		// the unboxing cannot throw a NullPointerException.
		Double forced = forcedSystemCpuLoad;
		if (forced != null) {
			return forced;
		}
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getSystemCpuLoad() : -1;
	}

	@Override
	public void setForcedSystemCpuLoad(Double load) {
		forcedSystemCpuLoad = load;
	}

	@Override
	public double getProcessCpuLoad() {
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getProcessCpuLoad() : -1;
	}

	@Override
	public long getOpenFileDescriptorCount() {
		// Descriptor counts exist only on the Unix subinterface, so other platforms get -1.
		if (osBean instanceof com.sun.management.UnixOperatingSystemMXBean) {
			return ((com.sun.management.UnixOperatingSystemMXBean) osBean).getOpenFileDescriptorCount();
		}
		return -1;
	}

	@Override
	public long getMaxFileDescriptorCount() {
		if (osBean instanceof com.sun.management.UnixOperatingSystemMXBean) {
			return ((com.sun.management.UnixOperatingSystemMXBean) osBean).getMaxFileDescriptorCount();
		}
		return -1;
	}

	@Override
	@SuppressWarnings("deprecation")
	public long getTotalPhysicalMemorySize() {
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getTotalPhysicalMemorySize() : -1;
	}

	@Override
	@SuppressWarnings("deprecation")
	public long getFreePhysicalMemorySize() {
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getFreePhysicalMemorySize() : -1;
	}

	@Override
	public long getTotalSwapSpaceSize() {
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getTotalSwapSpaceSize() : -1;
	}

	@Override
	public long getFreeSwapSpaceSize() {
		com.sun.management.OperatingSystemMXBean bean = extended();
		return bean != null ? bean.getFreeSwapSpaceSize() : -1;
	}
}
