/*
 * Stand-in for the worker program's heartbeat: the worker's state (parent node, process sequence
 * ID, initialised flag, running jobs, threads, heap, non-heap and direct memory, CPU load) is
 * measured on demand and sent to the server's ServerAuthorityProxyApi.heartbeat at a fixed rate.
 */
package com.tordarel.server.worker.app;

import com.tordarel.server.worker.commons.api.Heartbeat;
import com.tordarel.server.worker.commons.api.ServerAuthorityProxyApi;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartbeatSender {

	private static final Logger logger = LogManager.getLogger(HeartbeatSender.class);

	/** How often a heartbeat is sent; well below the server's default heartbeat timeout (2 minutes). */
	public static final long HEARTBEAT_PERIOD_MILLIS = 5000;

	private final WorkerSettings settings;
	private final WorkerJobs jobs;
	private final ServerAuthorityProxyApi heartbeatApi;
	private volatile boolean initialized;
	private ScheduledExecutorService scheduler;

	public HeartbeatSender(WorkerSettings settings, WorkerJobs jobs, ServerAuthorityProxyApi heartbeatApi) {
		this.settings = settings;
		this.jobs = jobs;
		this.heartbeatApi = heartbeatApi;
	}

	/** Marks the worker initialised by the server; the next heartbeat, sent at once, says so. */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
		sendNow();
	}

	/** Sends a heartbeat now, besides the regular ones (when the sender runs). */
	public synchronized void sendNow() {
		if (scheduler != null) {
			scheduler.execute(this::send);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** The worker's state now. */
	public Heartbeat createHeartbeat() {
		Heartbeat heartbeat = new Heartbeat();
		heartbeat.setParentNodeId(settings.getParentNodeId());
		heartbeat.setProcessSeqId(settings.getProcessSeqId());
		heartbeat.setInitialized(initialized);
		heartbeat.setRunningJobs(jobs.getRunningJobCount());
		heartbeat.setThreadCount(ManagementFactory.getThreadMXBean().getThreadCount());
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		heartbeat.setHeapMemory(heap.getUsed(), heap.getCommitted(), heap.getMax());
		MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		heartbeat.setNonHeapMemory(nonHeap.getUsed(), nonHeap.getCommitted(), nonHeap.getMax());
		long directUsed = 0;
		long directCapacity = 0;
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			if ("direct".equals(pool.getName())) {
				directUsed = pool.getMemoryUsed();
				directCapacity = pool.getTotalCapacity();
			}
		}
		heartbeat.setDirectMemory(directUsed, Math.max(directCapacity, maxDirectMemory()));
		heartbeat.setJvmLoad(jvmLoad());
		return heartbeat;
	}

	/** The direct memory limit: -XX:MaxDirectMemorySize, else the JVM's default (the max heap). */
	private static long maxDirectMemory() {
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (argument.startsWith("-XX:MaxDirectMemorySize=")) {
				return parseSize(argument.substring("-XX:MaxDirectMemorySize=".length()));
			}
		}
		return Runtime.getRuntime().maxMemory();
	}

	private static long parseSize(String value) {
		String v = value.trim().toLowerCase();
		long multiplier = 1;
		char unit = v.isEmpty() ? ' ' : v.charAt(v.length() - 1);
		switch (unit) {
		case 'k':
			multiplier = 1024L;
			break;
		case 'm':
			multiplier = 1024L * 1024;
			break;
		case 'g':
			multiplier = 1024L * 1024 * 1024;
			break;
		case 't':
			multiplier = 1024L * 1024 * 1024 * 1024;
			break;
		default:
			break;
		}
		if (multiplier > 1) {
			v = v.substring(0, v.length() - 1);
		}
		try {
			return Long.parseLong(v) * multiplier;
		} catch (NumberFormatException e) {
			return Runtime.getRuntime().maxMemory();
		}
	}

	/** The CPU load of this JVM in percent (0-100); the system load average per CPU where the JVM tells no process load. */
	private static byte jvmLoad() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = -1;
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
		}
		if (load < 0) {
			double average = os.getSystemLoadAverage();
			load = average < 0 ? 0 : average / Math.max(1, os.getAvailableProcessors());
		}
		return (byte) Math.max(0, Math.min(100, Math.round(load * 100)));
	}

	public synchronized void start() {
		if (scheduler != null) {
			return;
		}
		scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "WorkerHeartbeat");
			thread.setDaemon(true);
			return thread;
		});
		scheduler.scheduleAtFixedRate(this::send, 0, HEARTBEAT_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
	}

	private void send() {
		try {
			heartbeatApi.heartbeat(0, createHeartbeat());
		} catch (RuntimeException e) {
			logger.warn("Heartbeat could not be sent to the server: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}
}
