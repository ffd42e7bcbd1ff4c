/*
 * Serves performance metric records from an injected PerformanceMetricTransfer through the
 * PerformanceMetricsChannel interface, one current record at a time. init must run before any
 * read. loadNext reads the next record and reports whether one came back, and every getter reads
 * from that current record.
 */
package com.tordarel.server.worker;

import com.tordarel.server.commons.system.PerformanceMetrics;
import com.tordarel.server.commons.system.PerformanceMetricsChannel;

import java.nio.file.Path;

import javax.annotation.Resource;

public class WorkerMetricChannelProvider implements PerformanceMetricsChannel {

	private PerformanceMetricTransfer metricsReader;
	private PerformanceMetrics currentMetrics;
	
	public void init() {
		metricsReader.initialize();
	}
	
	@Override
	public Path getUnderlyingFilePath() {
		return metricsReader.getFilePath();
	}

	@Override
	public boolean loadNext() {
		currentMetrics = metricsReader.readRecord();
		// A false result leaves the current record null.
		return (currentMetrics != null);
	}

	@Override
	public boolean hasNext() {
		return metricsReader.hasNext();
	}
	
	@Override
	public long getTimestamp() {
		// Before the first loadNext, or after one that returned false, the current record is null
		// and each getter here throws a NullPointerException.
		return currentMetrics.getTimestamp();
	}

	@Override
	public double getGCActivity() {
		return currentMetrics.getGCActivity();
	}

	@Override
	public long getHeapUsage() {
		return currentMetrics.getHeapUsage();
	}

	@Override
	public double getProcessCpuLoad() {
		return currentMetrics.getProcessCpuLoad();
	}

	@Override
	public int getThreadCount() {
		return currentMetrics.getThreadCount();
	}

	@Override
	public long getUptime() {
		return currentMetrics.getUptime();
	}

	@Override
	public long getOpenFileDescriptorCount() {
		return currentMetrics.getOpenFileDescriptorCount();
	}
	
	@Resource
	public void setPerformanceMetricsReader(PerformanceMetricTransfer metricsReader) {
		this.metricsReader = metricsReader;
	}
}
