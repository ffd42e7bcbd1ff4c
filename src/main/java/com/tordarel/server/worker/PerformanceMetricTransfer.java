/*
 * Reads performance-metric records from a per-node file in the servlet temp directory, opened
 * through the FileTransfer base class. Records are fixed 56-byte blocks whose leading int counter
 * is nonzero while unread. hasNext() realigns the buffer onto a record boundary and peeks that
 * counter, and readRecord() decodes one record into a PerformanceMetrics and zeroes its counter.
 * Until initialize() has opened the file, hasNext() returns false and readRecord() returns null.
 */
package com.tordarel.server.worker;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.commons.transfer.FileTransfer;
import com.tordarel.server.commons.system.PerformanceMetrics;
import com.tordarel.server.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PerformanceMetricTransfer extends FileTransfer {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PERF_METRICS_FILE_SUFFIX = "_PerfMetrics.dat";

	private ServletContext servletContext;

	private ClusterInfoGatherer clusterInfoGatherer;

	public synchronized void initialize() {
		File servletTempDirectory = Utils.getServletTempDirectory(servletContext);
		final String nodeId = clusterInfoGatherer.getNodeId();
		try {
			// An IOException is only logged, so a failed open leaves callers with no records and
			// no error.
			super.open(resolvePerfMetricsPath(servletTempDirectory, nodeId), true);
		} catch (IOException e) {
			LOGGER.error("Could not initialize performance metric transfer", e);
		}
	}

	private static Path resolvePerfMetricsPath(File directory, final String nodeId) {
		// For example, node id "n1" in directory /tmp/ctx resolves to /tmp/ctx/n1_PerfMetrics.dat.
		return directory.toPath().resolve(nodeId + PERF_METRICS_FILE_SUFFIX).toAbsolutePath();
	}

	public synchronized PerformanceMetrics readRecord() {
		if(! hasNext()) {
			return null;
		}
		// Taken after hasNext(), which may already have moved the position onto a record boundary,
		// so this is the record's start.
		final int position = super.buffer.position();
		final PerformanceMetrics performanceMetrics =  new PerformanceMetrics();
		// Record layout as written by SystemMetricsBuffer: int, long, double, long, double, int,
		// long, long, giving 4+8+8+8+8+4+8+8 = 56 bytes, which matches the stride in skipCorruptedRecord().
		final int recordCounter = super.buffer.getInt();
		performanceMetrics.setTimestamp(super.buffer.getLong());
		performanceMetrics.setGCActivity(super.buffer.getDouble());
		performanceMetrics.setHeapUsage(super.buffer.getLong());
		performanceMetrics.setProcessCpuLoad(super.buffer.getDouble());
		performanceMetrics.setThreadCount(super.buffer.getInt());
		performanceMetrics.setUptime(super.buffer.getLong());
		performanceMetrics.setOpenFileDescriptorCount(super.buffer.getLong());
		// Set zero to first four bytes to mark this record as consumed
		super.buffer.putInt(position, 0);
		LOGGER.debug("Received position: {}, recourdCounter: {}", position, recordCounter);
		return performanceMetrics;
	}

	public synchronized boolean hasNext() {
		if(! isInitialized()) {
			return false;
		}
		checkBufferPosition();
		skipCorruptedRecord();
		// mark() and reset() around the read let the counter be peeked without advancing past it.
		super.buffer.mark();
		// If recordCounter is 0 there is no next message.
		final int recordCounter =  super.buffer.getInt();
		super.buffer.reset();
		return recordCounter != 0;
	}
	
	private synchronized void skipCorruptedRecord() {
		final int position = super.buffer.position();
		// For example, at position 130, 130 % 56 is 18 and recordIndex is 2, so the position moves
		// to 168, the start of the next full record; aligned positions are left alone.
		if(position % 56 != 0) {
			final int recordIndex = position / 56;
			super.buffer.position((recordIndex + 1) * 56);
			LOGGER.warn("Corrupted record at position {}. Moving to next {}-th record at position {}", position, recordIndex, super.buffer.position());
		}
	}
	
	@Resource
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
}
