/*
 * Appends fixed 56-byte performance records to a memory-mapped file and wraps to the start when
 * fewer than 56 bytes remain. Each record begins with an int counter written as 0, followed by the
 * timestamp and metrics. The record's 1-based sequence number is written into the counter only
 * afterwards, so the counter is non-zero only once the payload is complete.
 */
package com.tordarel.server.commons.sharedmemory;

import com.tordarel.server.commons.system.PerformanceSnapshot;
import com.tordarel.server.commons.system.SystemPerformanceSource;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemMetricsBuffer extends SharedMemoryBuffer {

	private final static Logger logger = LogManager.getLogger();
	/**
	 * Index of the next slot, reset to 0 on wrap; 500000 bytes hold 8928 records before the
	 * remaining 32 bytes force a rewind.
	 */
	int recordCount;

	public SystemMetricsBuffer(Path filename) throws IOException {
		mapFile(filename, false);
	}

	public void writeMetrics(SystemPerformanceSource systemPerformanceSource) {
		
		if (rewindIfNearEnd()) {
			recordCount = 0;
		}
		
		// set position to correct position
		int oldPosition = buffer.position();
		buffer.position(recordCount * recordSize);
		if (oldPosition != buffer.position()) {
			logger.warn("Buffer was at wrong position: {} for write. Corrected to {}", oldPosition, buffer.position());
		}

		PerformanceSnapshot snapshot = new PerformanceSnapshot();
		// A failure while reading metrics is only logged, and the record is still written with
		// whatever the snapshot held.
		try {
			snapshot.setGCActivity(systemPerformanceSource.getGCActivity());
			snapshot.setHeapUsage(systemPerformanceSource.getHeapUsage());
			snapshot.setProcessCpuLoad(systemPerformanceSource.getProcessCpuLoad());
			snapshot.setThreadCount(systemPerformanceSource.getThreadCount());
			snapshot.setUptime(systemPerformanceSource.getUptime());
			snapshot.setOpenFileDescriptorCount(systemPerformanceSource.getOpenFileDescriptorCount());
		} catch (Throwable e) {
			logger.warn("Failed to obtain performance metrics.", e);
		}

		int startOfRecord = buffer.position();

		// zero record
		buffer.putInt(0);

		// After the 4-byte counter come 8+8+8+8+4+8+8 bytes, which fills exactly recordSize.
		buffer.putLong(System.currentTimeMillis());
		buffer.putDouble(snapshot.getGCActivity());
		buffer.putLong(snapshot.getHeapUsage());
		buffer.putDouble(snapshot.getProcessCpuLoad());
		buffer.putInt(snapshot.getThreadCount());
		buffer.putLong(snapshot.getUptime());
		buffer.putLong(snapshot.getOpenFileDescriptorCount());

		// put real value of record count
		buffer.putInt(startOfRecord, recordCount + 1);

		recordCount++;
		logger.debug("Record number {} written at position: {} of mapped file: {}", recordCount, startOfRecord, mappedFile);
	}
}
