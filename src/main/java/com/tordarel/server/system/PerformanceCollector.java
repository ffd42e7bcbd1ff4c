package com.tordarel.server.system;

import com.tordarel.server.worker.WorkerMetricChannelProvider;

import javax.annotation.Resource;

/**
 * Collects records with metrics from multiple sources and writes them to the performance log, using {@link PerformanceLogger}.
 * This is happening periodically with {@value #MAX_COLLECT_INTERVAL_MS} milliseconds of maximum delay.
 *
 */
public class PerformanceCollector {

    private PerformanceLogger performanceLogger;

    private ServerSystemInfo coreMetricProvider;
    private WorkerMetricChannelProvider workerMetricChannelProvider;

    /**
     * Time ({@link System#nanoTime()}) of the last logged record of any type.
     */
    private long lastRecordNanos;

    /**
     * Describes what data should be logged in a resulting performance log record.
     *
     */
    public enum RecordType {
        FULL, CORE_ONLY, WORKER_ONLY;
    }

    /**
     * Contains all the values that may be in the resulting performance log record. It is best to consider it as immutable,
     * however this is not enforced.
     *
     */
    public static class PerformanceRecord {
        private final long timestamp;
        private Long coreHeapUsage;
        private Long workerHeapUsage;
        private Double workerProcessCpuLoad;

        /**
         * The timestamp is always the time of construction, so copyFrom gives the copy the current
         * time rather than the time of the source record.
         */
        public PerformanceRecord(Long coreHeapUsage, Long workerHeapUsage, Double workerProcessCpuLoad) {
            this.timestamp = System.currentTimeMillis();
            this.coreHeapUsage = coreHeapUsage;
            this.workerHeapUsage = workerHeapUsage;
            this.workerProcessCpuLoad = workerProcessCpuLoad;
        }

        public static PerformanceRecord copyFrom(PerformanceRecord record) {
            return new PerformanceRecord(record.coreHeapUsage, record.workerHeapUsage, record.workerProcessCpuLoad);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public Long getCoreHeapUsage() {
            return coreHeapUsage;
        }

        public Long getWorkerHeapUsage() {
            return workerHeapUsage;
        }

        public Double getWorkerProcessCpuLoad() {
            return workerProcessCpuLoad;
        }

        @Override
        public String toString() {
            return "Timestamp: " + timestamp + ", coreHeapUsage: " + coreHeapUsage + ", workerHeapUsage:" + workerHeapUsage + ", workerCpuLoad: " + workerProcessCpuLoad;
        }
    }

    /**
     * The field is volatile and is only ever replaced by a new object, so readers on other threads
     * see a whole record and never one that is half updated.
     */
    private volatile PerformanceRecord lastPerformanceRecord = new PerformanceRecord(null, null, null);

    private static final long MAX_COLLECT_INTERVAL_MS = 4_000;
    /**
     * This must stay equal to MAX_COLLECT_INTERVAL_MS converted to nanoseconds, because only the
     * nanosecond value is used in the check.
     */
    private static final long MAX_COLLECT_INTERVAL_NS = 4_000_000_000L;

    public void collectData() {
        // This first loadNext both checks for pending worker data and loads its first entry. Each
        // loop pass then logs the loaded entry and loads the next one.
        if (workerMetricChannelProvider.loadNext()) {
            // worker records first
            while (workerMetricChannelProvider.hasNext()) {
                handleNewRecord(RecordType.WORKER_ONLY);
                workerMetricChannelProvider.loadNext();
            }
            // full record after all worker records, even if there may be new records in the queue already
            handleNewRecord(RecordType.FULL);
        } else {
            // no new worker record received
            // check if the maximum delay has been exceeded
            long fixedPeriodRemainingTime = MAX_COLLECT_INTERVAL_NS - (System.nanoTime() - lastRecordNanos);
            if (fixedPeriodRemainingTime < 0) {
                handleNewRecord(RecordType.CORE_ONLY);
            }
        }
    }

    /**
     * Writes a new record to the performance log and updates the last performance record.
     * @param type Whether to log values from both core and worker (FULL) or from only core/worker (*_ONLY)
     */
    private void handleNewRecord(RecordType type) {
        performanceLogger.writeLogRecord(type);
        // The time is taken after the write, so the next maximum-delay period counts from the end
        // of logging.
        lastRecordNanos = System.nanoTime();
        updateLastPerformanceRecord(type);
    }

    /**
     * Updates the values in the last performance record according to the given record type, leaving all other values unchanged.
     * @param type
     */
    private void updateLastPerformanceRecord(RecordType type) {
        // Values that this record type does not refresh, or that came back as -1, are carried over
        // from the previous record. The snapshot also gets a new timestamp from the copy.
        PerformanceRecord newRecord = PerformanceRecord.copyFrom(lastPerformanceRecord);

        if ((type == RecordType.FULL || type == RecordType.CORE_ONLY)) {
            // only update if no invalid values
            long coreHeapUsage = coreMetricProvider.getHeapUsage();
            if (coreHeapUsage != -1L) {
                newRecord.coreHeapUsage = coreHeapUsage;
            }
        }
        if ((type == RecordType.FULL || type == RecordType.WORKER_ONLY)) {
            // only update if no invalid values
            long workerHeapUsage = workerMetricChannelProvider.getHeapUsage();
            if (workerHeapUsage != -1L) {
                newRecord.workerHeapUsage = workerHeapUsage;
            }
            double workerProcessCpuLoad = workerMetricChannelProvider.getProcessCpuLoad();
            // The value is compared exactly with -1.0 because the providers return that literal on
            // error.
            if (workerProcessCpuLoad != -1.0) {
                newRecord.workerProcessCpuLoad = workerProcessCpuLoad;
            }
        }

        lastPerformanceRecord = newRecord;
    }

    /**
     * @return The last created performance log record.
     */
    public PerformanceRecord getLastPerformanceRecord() {
        return lastPerformanceRecord;
    }

    @Resource
    public void setPerformanceLogger(PerformanceLogger performanceLogger) {
        this.performanceLogger = performanceLogger;
    }

    @Resource
    public void setCoreMetricProvider(ServerSystemInfo coreMetricProvider) {
        this.coreMetricProvider = coreMetricProvider;
    }

    @Resource
    public void setWorkerMetricChannelProvider(WorkerMetricChannelProvider workerMetricChannelProvider) {
        this.workerMetricChannelProvider = workerMetricChannelProvider;
    }

}
