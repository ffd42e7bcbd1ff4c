/*
 * Stand-in for the ETL engine's DirectMemoryUtils: the JVM's direct (off-heap) buffer memory,
 * read from the platform's BufferPoolMXBean "direct" and the -XX:MaxDirectMemorySize option.
 */
package org.jetel.util;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

public final class DirectMemoryUtils {

	private static final String MAX_DIRECT_MEMORY_OPTION = "-XX:MaxDirectMemorySize=";

	private DirectMemoryUtils() {
	}

	private static BufferPoolMXBean directPool() {
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if ("direct".equals(pool.getName())) {
				return pool;
			}
		}
		return null;
	}

	/** Bytes of direct memory in use by the JVM, or -1 when unknown. */
	public static long getDirectMemoryUsage() {
		BufferPoolMXBean pool = directPool();
		return pool != null ? pool.getMemoryUsed() : -1;
	}

	/** Total capacity in bytes of the direct buffers allocated, or -1 when unknown. */
	public static long getDirectMemoryTotalCapacity() {
		BufferPoolMXBean pool = directPool();
		return pool != null ? pool.getTotalCapacity() : -1;
	}

	/**
	 * The maximum direct memory in bytes: -XX:MaxDirectMemorySize when given, else the JVM's
	 * default, which equals the maximum heap size.
	 */
	public static long getDirectMemoryMaxSize() {
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith(MAX_DIRECT_MEMORY_OPTION)) {
				return parseSize(arg.substring(MAX_DIRECT_MEMORY_OPTION.length()));
			}
		}
		return Runtime.getRuntime().maxMemory();
	}

	/** Reads a JVM memory size such as 512m, 2G or 1048576. */
	static long parseSize(String value) {
		String v = value.trim().toLowerCase();
		long multiplier = 1;
		char unit = v.isEmpty() ? ' ' : v.charAt(v.length() - 1);
		switch (unit) {
		case 'k': multiplier = 1024L; break;
		case 'm': multiplier = 1024L * 1024; break;
		case 'g': multiplier = 1024L * 1024 * 1024; break;
		case 't': multiplier = 1024L * 1024 * 1024 * 1024; break;
		default: break;
		}
		if (multiplier != 1) {
			v = v.substring(0, v.length() - 1);
		}
		return Long.parseLong(v) * multiplier;
	}
}
