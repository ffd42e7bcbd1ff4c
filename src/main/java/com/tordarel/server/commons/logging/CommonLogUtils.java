/*
 * Builds one multi-line report of the running environment (version string, logical CPU count, OS
 * and architecture, Java runtime with a JDK/JRE marker from LogUtils.isCompilerAvailable, maximum
 * heap and maximum file descriptors) and writes it as a single INFO message.
 */
package com.tordarel.server.commons.logging;

import com.tordarel.server.commons.system.OperatingSystemBean;
import com.tordarel.server.commons.system.OperatingSystemBeanImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import org.apache.log4j.Logger;
import org.jetel.util.LogUtils;

/**
 * Provides static common logging methods and variables.
 *
 */
public class CommonLogUtils {
	
	/** Memory MXBean */
	private static final MemoryMXBean memMXB = ManagementFactory.getMemoryMXBean();
	/** Shared instance of OS bean */
	private static final OperatingSystemBean osBean = new OperatingSystemBeanImpl();

	/**
	 * Logs system info and config of current JVM and CloverDX jar.
	 * Logged on INFO level.
	 * @param logger
	 * @param title
	 */
	public static void logSystemConfiguration(Logger logger, String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("*** " + title + " System Configuration ***");
		sb.append("\n\tCloverDX version:\t" + "6.5.1.5");
		sb.append("\n\tCPU logical cores:\t" + Runtime.getRuntime().availableProcessors());
		sb.append("\n\tOperating system:\t" + System.getProperty("os.name") + ", architecture " + System.getProperty("os.arch"));
		sb.append("\n\tJava version:\t\t" + System.getProperty("java.runtime.name") + ", "
				+ System.getProperty("java.version") + ", "
				+ System.getProperty("java.vendor")
				+ " (" + (LogUtils.isCompilerAvailable() ? "JDK" : "JRE - runtime compilation is not available!") + ")");
		// Converts the heap maximum from bytes to whole megabytes by integer division, e.g.
		// 4294967296 / 1024 / 1024 = 4096 MB.
		sb.append("\n\tMax Java heap (-Xmx):\t" + (memMXB.getHeapMemoryUsage().getMax() / 1024 / 1024) + " MB");
		
		long maxFileDescriptorCount = osBean.getMaxFileDescriptorCount();
		// A count of -1 from the OS bean is printed as unlimited rather than as a number.
		sb.append("\n\tMax file descriptors:\t" + (maxFileDescriptorCount == -1 ? "unlimited (Windows)" : maxFileDescriptorCount));
		logger.info(sb);
	}
}
