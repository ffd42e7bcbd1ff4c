/*
 * Stand-in for the shared commons library's JVMDumpSupport: heap dumps and thread dumps of the
 * running JVM through its management beans.
 */
package com.tordarel.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Heap dumps go through the HotSpot diagnostic bean; thread dumps print each thread's header,
 * frames with monitors locked at that depth, owned synchronizers, then any deadlock count.
 */
public class JVMDumpSupport {

	public static String getHeapDumpFileExtension() {
		return ".hprof";
	}

	/**
	 * Writes a heap dump in HPROF format; the file must not exist yet.
	 *
	 * @param liveOnly true to dump only reachable objects
	 */
	public void saveHeapDump(File file, boolean liveOnly) throws IOException {
		HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		if (bean == null) {
			throw new IOException("Heap dumps are not supported by this JVM");
		}
		// Deleted first because dumpHeap refuses to write to an existing file.
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot replace " + file);
		}
		bean.dumpHeap(file.getAbsolutePath(), liveOnly);
	}

	/** Writes the stacks, states and locks of all threads. */
	public void writeThreadDump(PrintWriter out) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		ThreadInfo[] infos = bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported());
		out.println("Full thread dump " + System.getProperty("java.vm.name") + " (" + System.getProperty("java.vm.version") + ") " + new Date());
		out.println();
		for (ThreadInfo info : infos) {
			out.print("\"" + info.getThreadName() + "\" #" + info.getThreadId() + (info.isDaemon() ? " daemon" : "")
					+ " prio=" + info.getPriority() + " " + info.getThreadState());
			if (info.getLockName() != null) {
				out.print(" on " + info.getLockName());
			}
			if (info.getLockOwnerName() != null) {
				out.print(" owned by \"" + info.getLockOwnerName() + "\" #" + info.getLockOwnerId());
			}
			out.println();
			StackTraceElement[] stack = info.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				out.println("\tat " + stack[i]);
				for (MonitorInfo mi : info.getLockedMonitors()) {
					if (mi.getLockedStackDepth() == i) {
						out.println("\t- locked " + mi);
					}
				}
			}
			LockInfo[] synchronizers = info.getLockedSynchronizers();
			if (synchronizers.length > 0) {
				out.println("\tLocked synchronizers:");
				for (LockInfo li : synchronizers) {
					out.println("\t- " + li);
				}
			}
			out.println();
		}
		long[] deadlocked = bean.findDeadlockedThreads();
		if (deadlocked != null && deadlocked.length > 0) {
			out.println("Found " + deadlocked.length + " deadlocked threads.");
		}
		out.flush();
	}
}
