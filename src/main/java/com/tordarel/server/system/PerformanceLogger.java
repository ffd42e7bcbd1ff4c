/*
 * Builds one fixed-column, JSON-like line per call from the core and worker metric providers and
 * writes it at info level, but only when the configuration flag is on. writeLogRecord checks the
 * cached flag, then formatLogMessage reads each metric in a fixed order and converts units
 * (fractions to percent, bytes to GB, milliseconds to seconds, heartbeat age divided by 1000),
 * while error values are printed unconverted. The record type decides which source is queried; a
 * field left out for that type becomes spaces of the same width, so columns line up from line to
 * line. Providers and configuration are injected by setters and must be set before the first
 * write.
 */
package com.tordarel.server.system;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.WorkerMetricChannelProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;

/**
 * This class is responsible for logging performance log records in specific
 * string representation. The decision on whether to perform logging in the first place is based
 * on a particular configuration property, which is read at most once.
 *
 */
public class PerformanceLogger {

    /**
     * Looked up by name rather than by class, so the log4j configuration has to address the
     * category "PerformanceLogger" to route these lines.
     */
    private static final Logger PERFFORMANCE_LOGGER = Logger.getLogger("PerformanceLogger");

    /**
     * Labels are printed quoted in each field, and their lengths also size the blank placeholders,
     * so renaming one changes that column's width.
     */
    private static final String LABEL_TIME = "time";
    private static final String LABEL_HEARTBEAT_AGE = "hbAge";
    private static final String LABEL_CORE_GC_ACTIVITY= "cGC";
    private static final String LABEL_WORKER_GC_ACTIVITY= "wGC";
    private static final String LABEL_CORE_HEAP_USED = "cHeap";
    private static final String LABEL_WORKER_HEAP_USED = "wHeap";
    private static final String LABEL_SYSTEM_CPU_LOAD = "sysCPU";
    private static final String LABEL_CORE_CPU_LOAD = "cCPU";
    private static final String LABEL_WORKER_CPU_LOAD = "wCPU";
    private static final String LABEL_CORE_THREADS = "cThread";
    private static final String LABEL_WORKER_THREADS = "wThread";
    private static final String LABEL_SYSTEM_SWAP_USED = "swap";
    private static final String LABEL_NUM_RUNNING_JOBS = "jobs";
    private static final String LABEL_CORE_NUM_OPEN_DESCRIPTORS = "cFD";
    private static final String LABEL_WORKER_NUM_OPEN_DESCRIPTORS = "wFD";
    private static final String LABEL_CORE_UPTIME = "cUptime";
    private static final String LABEL_WORKER_UPTIME = "wUptime";
    private static final String LABEL_NUM_ENQUEUED_JOBS = "jobQueue";

    /**
     * Fixed part of a present field: formatFieldLabel adds four characters (two quotes, colon,
     * space) and COMMA adds two. For hbAge, 5 + 5 + 6 = 16, which is both the length of a present
     * field such as "hbAge":   2.5 plus its comma and the length of its blank.
     */
    private static final int MISSING_PROPERTY_OVERHEAD_SPACE = 6;

    // values which potentially could have the most added characters to give the width of the field where the value may be shown
    private static final String LONGEST_VALUE_GC_ACTIVITY = "100.0";
    /**
     * Only the length of these strings is used, as the width passed to formatDouble or formatLong.
     */
    private static final String LONGEST_VALUE_HEARTBEAT_AGE = "150.0";
    private static final String LONGEST_VALUE_USED_HEAP = "800.5";
    private static final String LONGEST_VALUE_CPU_LOAD = "100.0";
    private static final String LONGEST_VALUE_RUNNING_JOBS = "9999";
    private static final String LONGEST_VALUE_NUM_THREADS = "9999";
    private static final String LONGEST_VALUE_SWAP_USAGE = "800.5";
    private static final String LONGEST_VALUE_NUM_OPEN_DESCRIPTORS = "999999";
    private static final String LONGEST_VALUE_UPTIME = "99999999";
    private static final String LONGEST_VALUE_ENQUEUED_JOBS = "999999";

    private static final String COMMA = ", ";


    /**
     * US locale and the system default zone, with milliseconds after a comma; the formatter is
     * immutable and can be shared.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).withZone(ZoneId.systemDefault());

    /**
     * Initialized at most once from the configuration. Determines whether performance log records are written.
     */
    private volatile Boolean performanceLoggingEnabled;

    private ServerSystemInfo coreMetricProvider;
    private WorkerMetricChannelProvider workerMetricChannelProvider;

    private ServerConfiguration configuration;

    /**
     * Writes a new record to the performance log.
     *
     * @param type If FULL, new record will contain values from core node and worker, else only the values from the
     * specified source will be logged
     */
    public void writeLogRecord(PerformanceCollector.RecordType type) {
        // The flag is checked before formatting, so when logging is disabled no metric is queried
        // at all.
        if (isPerformanceLoggingEnabled()) {
            String formattedMessage = formatLogMessage(type);
            PERFFORMANCE_LOGGER.info(formattedMessage);
        }
    }

    /**
     * @see #performanceLoggingEnabled
     *
     * @return whether performance logging is enabled
     */
    public boolean isPerformanceLoggingEnabled() {
        if (performanceLoggingEnabled == null) {
            // Read lazily on first use and then cached, so a later change to the property is not
            // seen by this instance.
            performanceLoggingEnabled = configuration.getBooleanProperty("logging.logger.performance.enabled");
        }
        return performanceLoggingEnabled;
    }

    /**
     * Formats an entry of the performance log with the collected data from data sources. The values are always labeled,
     * values which are not included are replaced by spaces.
     * @param type Determines which values can be included in the entry.
     * @return Entry in JSON-like structure.
     */
    private String formatLogMessage(PerformanceCollector.RecordType type) {
        StringBuffer sb = new StringBuffer();

        // time
        sb.append(formatFieldLabel(LABEL_TIME));
        // WORKER_ONLY records carry the worker's own sample timestamp, while the other types use
        // the current wall-clock time.
        if (type == PerformanceCollector.RecordType.WORKER_ONLY) {
            sb.append(formatDate(workerMetricChannelProvider.getTimestamp()));
        } else {
            sb.append(formatDate(System.currentTimeMillis()));
        }
        sb.append(COMMA);

        // hbAge
        long heartbeatAge = coreMetricProvider.getHeartbeatAge();
        // The heartbeat age is fetched for every type, but it is printed only when it passes the
        // availability check and the record is not WORKER_ONLY.
        if (isAvailableMetric(heartbeatAge) && type != PerformanceCollector.RecordType.WORKER_ONLY) {
            // Error values are printed as they are; otherwise the value is divided by 1000, e.g.
            // 2500 becomes 2.5 and prints as "  2.5" in the five-character field.
            double ms = coreMetricProvider.isLongErrorValue(heartbeatAge) ? heartbeatAge : (double) heartbeatAge / 1000.0;
            sb.append(formatFieldLabel(LABEL_HEARTBEAT_AGE));
            sb.append(formatDouble(ms, LONGEST_VALUE_HEARTBEAT_AGE.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_HEARTBEAT_AGE.length() + LONGEST_VALUE_HEARTBEAT_AGE.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cGC
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            double coreGcActivity = coreMetricProvider.getGCActivity();
            // A load fraction becomes a percentage, e.g. 0.237 prints as " 23.7"; an error value
            // is left unscaled, so -1.0 appears as " -1.0" rather than -100.
            double value = coreMetricProvider.isDoubleErrorValue(coreGcActivity) ? coreGcActivity : coreGcActivity * 100;
            sb.append(formatFieldLabel(LABEL_CORE_GC_ACTIVITY));
            sb.append(formatDouble(value, LONGEST_VALUE_GC_ACTIVITY.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_GC_ACTIVITY.length() + LONGEST_VALUE_GC_ACTIVITY.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wGC
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            double workerGcActivity = workerMetricChannelProvider.getGCActivity();
            double value = workerMetricChannelProvider.isDoubleErrorValue(workerGcActivity) ? workerGcActivity : workerGcActivity * 100;
            sb.append(formatFieldLabel(LABEL_WORKER_GC_ACTIVITY));
            sb.append(formatDouble(value, LONGEST_VALUE_GC_ACTIVITY.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_WORKER_GC_ACTIVITY.length() + LONGEST_VALUE_GC_ACTIVITY.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cHeap
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            long heapUsage = coreMetricProvider.getHeapUsage();
            // Bytes are shown in GB with one decimal, e.g. 1,610,612,736 bytes gives 1.5; an error
            // value is cast and printed unchanged.
            double valueToPrint = coreMetricProvider.isLongErrorValue(heapUsage) ? (double) heapUsage : byteToGB(heapUsage);
            sb.append(formatFieldLabel(LABEL_CORE_HEAP_USED));
            sb.append(formatDouble(valueToPrint, LONGEST_VALUE_USED_HEAP.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_HEAP_USED.length() + LONGEST_VALUE_USED_HEAP.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wHeap
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            long heapUsage = workerMetricChannelProvider.getHeapUsage();
            double valueToPrint = workerMetricChannelProvider.isLongErrorValue(heapUsage) ? (double) heapUsage : byteToGB(heapUsage);
            sb.append(formatFieldLabel(LABEL_WORKER_HEAP_USED));
            sb.append(formatDouble(valueToPrint, LONGEST_VALUE_USED_HEAP.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_WORKER_HEAP_USED.length() + LONGEST_VALUE_USED_HEAP.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // sysCPU
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            double systemCpuLoad = coreMetricProvider.getSystemCpuLoad();
            double value = coreMetricProvider.isDoubleErrorValue(systemCpuLoad) ? systemCpuLoad : systemCpuLoad * 100;
            sb.append(formatFieldLabel(LABEL_SYSTEM_CPU_LOAD));
            sb.append(formatDouble(value, LONGEST_VALUE_CPU_LOAD.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_SYSTEM_CPU_LOAD.length() + LONGEST_VALUE_CPU_LOAD.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cCPU
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            double coreProcessCpuLoad = coreMetricProvider.getProcessCpuLoad();
            double value = coreMetricProvider.isDoubleErrorValue(coreProcessCpuLoad) ? coreProcessCpuLoad : coreProcessCpuLoad * 100;
            sb.append(formatFieldLabel(LABEL_CORE_CPU_LOAD));
            sb.append(formatDouble(value, LONGEST_VALUE_CPU_LOAD.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_CPU_LOAD.length() + LONGEST_VALUE_CPU_LOAD.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wCPU
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            double workerProcessCpuLoad = workerMetricChannelProvider.getProcessCpuLoad();
            double value = workerMetricChannelProvider.isDoubleErrorValue(workerProcessCpuLoad) ? workerProcessCpuLoad : workerProcessCpuLoad * 100;
            sb.append(formatFieldLabel(LABEL_WORKER_CPU_LOAD));
            sb.append(formatDouble(value, LONGEST_VALUE_CPU_LOAD.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_WORKER_CPU_LOAD.length() + LONGEST_VALUE_CPU_LOAD.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // jobs
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            sb.append(formatFieldLabel(LABEL_NUM_RUNNING_JOBS));
            // The job counts are ints widened to long; the -1 that CoreMetricProviderImpl returns
            // on failure prints as "  -1".
            sb.append(formatLong(coreMetricProvider.getRunningJobsCount(), LONGEST_VALUE_RUNNING_JOBS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_NUM_RUNNING_JOBS.length() + LONGEST_VALUE_RUNNING_JOBS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // jobQueue
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            sb.append(formatFieldLabel(LABEL_NUM_ENQUEUED_JOBS));
            sb.append(formatLong(coreMetricProvider.getEnqueuedJobsCount(), LONGEST_VALUE_ENQUEUED_JOBS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_NUM_ENQUEUED_JOBS.length() + LONGEST_VALUE_ENQUEUED_JOBS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cThread
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            sb.append(formatFieldLabel(LABEL_CORE_THREADS));
            sb.append(formatLong(coreMetricProvider.getThreadCount(), LONGEST_VALUE_NUM_THREADS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_THREADS.length() + LONGEST_VALUE_NUM_THREADS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wThread
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            sb.append(formatFieldLabel(LABEL_WORKER_THREADS));
            sb.append(formatLong(workerMetricChannelProvider.getThreadCount(), LONGEST_VALUE_NUM_THREADS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_WORKER_THREADS.length() + LONGEST_VALUE_NUM_THREADS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // swap
        long swapUsage = coreMetricProvider.getSwapUsage();
        if (isAvailableMetric(swapUsage) && type != PerformanceCollector.RecordType.WORKER_ONLY) {
            double value = coreMetricProvider.isLongErrorValue(swapUsage) ? swapUsage : byteToGB(swapUsage);
            sb.append(formatFieldLabel(LABEL_SYSTEM_SWAP_USED));
            sb.append(formatDouble(value, LONGEST_VALUE_SWAP_USAGE.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_SYSTEM_SWAP_USED.length() + LONGEST_VALUE_SWAP_USAGE.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cFD
        long coreFileDescriptorCount = coreMetricProvider.getOpenFileDescriptorCount();
        if (type != PerformanceCollector.RecordType.WORKER_ONLY && isAvailableMetric(coreFileDescriptorCount)) {
            sb.append(formatFieldLabel(LABEL_CORE_NUM_OPEN_DESCRIPTORS));
            sb.append(formatLong(coreFileDescriptorCount, LONGEST_VALUE_NUM_OPEN_DESCRIPTORS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_NUM_OPEN_DESCRIPTORS.length() + LONGEST_VALUE_NUM_OPEN_DESCRIPTORS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wFD
        long workerFileDescriptorCount = -2147483648L;
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            workerFileDescriptorCount = workerMetricChannelProvider.getOpenFileDescriptorCount();
        }
        if (isAvailableMetric(workerFileDescriptorCount)) {
            sb.append(formatFieldLabel(LABEL_WORKER_NUM_OPEN_DESCRIPTORS));
            sb.append(formatLong(workerFileDescriptorCount, LONGEST_VALUE_NUM_OPEN_DESCRIPTORS.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_WORKER_NUM_OPEN_DESCRIPTORS.length() + LONGEST_VALUE_NUM_OPEN_DESCRIPTORS.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // cUptime
        if (type != PerformanceCollector.RecordType.WORKER_ONLY) {
            long uptime = coreMetricProvider.getUptime();
            // Milliseconds to seconds truncates, e.g. 90,500 ms prints as 90.
            long valueToPrint = coreMetricProvider.isLongErrorValue(uptime) ? uptime : TimeUnit.MILLISECONDS.toSeconds(uptime);
            sb.append(formatFieldLabel(LABEL_CORE_UPTIME));
            sb.append(formatLong(valueToPrint, LONGEST_VALUE_UPTIME.length()));
            sb.append(COMMA);
        } else {
            sb.append(getSpaces(LABEL_CORE_UPTIME.length() + LONGEST_VALUE_UPTIME.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        // wUptime
        if (type != PerformanceCollector.RecordType.CORE_ONLY) {
            long uptime = workerMetricChannelProvider.getUptime();
            long valueToPrint = workerMetricChannelProvider.isLongErrorValue(uptime) ? uptime : TimeUnit.MILLISECONDS.toSeconds(uptime);
            sb.append(formatFieldLabel(LABEL_WORKER_UPTIME));
            sb.append(formatLong(valueToPrint, LONGEST_VALUE_UPTIME.length()));
        } else {
            // Only CORE_ONLY reaches here, and for it cUptime was always written with a trailing
            // comma, so that comma is stripped before padding; a present wUptime adds no comma
            // because it is the last field.
            sb.setLength(sb.length() - COMMA.length()); // delete the last comma
            sb.append(getSpaces(LABEL_WORKER_UPTIME.length() + LONGEST_VALUE_UPTIME.length() + MISSING_PROPERTY_OVERHEAD_SPACE));
        }

        return sb.toString();
    }

    private boolean isAvailableMetric(long value) {
        // The core provider decides availability for every value, including worker values.
        return !coreMetricProvider.isIgnoredValue(value);
    }

    private double byteToGB(long bytes) {
        // Divides by 1024 three times, so the result is in binary gigabytes.
        return ((double) bytes) / 1024.0 / 1024.0 / 1024.0;
    }

    private String formatFieldLabel(String fieldName) {
        StringBuffer sb = new StringBuffer();
        sb.append('"');
        sb.append(fieldName);
        sb.append("\": ");
        return sb.toString();
    }

    /**
     * @param value to print
     * @param width max width of the value, the missing characters on the left will be filled with spaces
     */
    private String formatDouble(double value, int width) {
        // The width is a minimum: a longer value is not cut and pushes the later columns right.
        // One decimal, and Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%" + width + ".1f", value);
    }

    /**
     * @param value to print
     * @param width max width of the value, the missing characters on the left will be filled with spaces
     */
    private String formatLong(long value, int width) {
        // Same minimum-width padding as formatDouble, e.g. 42 with width 4 gives "  42".
        return String.format(Locale.US, "%" + width + "d", value);
    }

    /**
     * Formats timestamp so it can be printed in the performance log.
     *
     * @param timestamp
     *            to print in human-readable format
     * @return quoted formatted timestamp
     */
    private String formatDate(long timestamp) {
        return StringUtils.quote(TIME_FORMAT.format(Instant.ofEpochMilli(timestamp)));
    }

    /**
     * @param countSpace number of spaces
     * @return String consisting of {@code countSpace} characters ' '
     */
    private String getSpaces(int countSpace) {
        // A zero count gives an empty string; a negative count throws from the array allocation.
        char[] buf = new char[countSpace];
        Arrays.fill(buf, ' ');
        return new String(buf);
    }

    @Resource
    public void setCoreMetricProvider(ServerSystemInfo coreMetricProvider) {
        this.coreMetricProvider = coreMetricProvider;
    }

    @Resource
    public void setWorkerMetricChannelProvider(WorkerMetricChannelProvider workerMetricChannelProvider) {
        this.workerMetricChannelProvider = workerMetricChannelProvider;
    }

    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

}
