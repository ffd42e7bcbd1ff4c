/*
 * Supplies this JVM's metrics (system and process CPU load, worker heartbeat age, swap usage,
 * running and enqueued job counts) by delegating to the injected system information, cluster and
 * worker managers. Each getter wraps its source call in a catch of Throwable, logs it through
 * logMetricError and returns -1 of its type, so a failing source never throws out of a metric
 * read. Heartbeat age and swap usage return a second, separate sentinel when the source answers
 * but has no usable data. All three dependencies arrive through the @Resource setters and must be
 * set before any getter runs.
 */
package com.tordarel.server.system;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.commons.system.BaseMetricProvider;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.WorkerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

/**
 * Provides core system metrics, i.e. metrics of this JVM.
 * 
 */
public class CoreMetricProviderImpl extends BaseMetricProvider implements ServerSystemInfo {

    public static final String BEAN_NAME = "coreMetricProvider";

    private SystemInformationManager systemInformationManager;
    private ClusterInfoGatherer clusterInfoGatherer;
    private WorkerManager workerManager;

    @Override
    public double getSystemCpuLoad() {
        try {
            return systemInformationManager.computeSystemCpuLoadAverage();
        } catch (Throwable t) {
            logMetricError("System CPU Load", t);
            return -1.0;
        }
    }

    @Override
    public double getProcessCpuLoad() {
        try {
            return systemInformationManager.computeProcessCpuLoadAverage();
        } catch (Throwable t) {
            logMetricError("Process CPU Load", t);
            return -1.0;
        }
    }

    @Override
    public long getHeartbeatAge() {
        try {
            List<WorkerStatus> statuses = workerManager.getWorkerStatuses();
            if (statuses.isEmpty()) {
                // No worker status yet: return the separate no-data sentinel rather than -1, which
                // is kept for failures caught below.
                return -2147483648L;
            }
            // Only the first status in the list is consulted; a non-positive time means no
            // heartbeat has been recorded yet.
            long lastHeartbeat = statuses.get(0).getLastHeartbeatTime();
            if (lastHeartbeat <= 0) {
                return -2147483648L;
            }

            // The stored heartbeat time is compared against System.nanoTime, so it must come from
            // the same clock; e.g. a difference of 2,500,000,000 ns yields 2500 ms.
            long heartbeatAgeNanos = System.nanoTime() - lastHeartbeat;
            return TimeUnit.NANOSECONDS.toMillis(heartbeatAgeNanos);
        } catch (Throwable t) {
            logMetricError("Heartbeat Age", t);
            return -1L;
        }
    }

    @Override
    public long getSwapUsage() {
        try {
            SystemUsageInfo systemUsageInfo = systemInformationManager.getSystemUsage();
            if (systemUsageInfo == null) {
                // A null usage snapshot is treated as no data and gets the same sentinel as the
                // heartbeat getter.
                return -2147483648L;
            }
            return systemUsageInfo.getSystemSwapUsed();
        } catch (Throwable t) {
            logMetricError("Swap Usage", t);
            return -1L;
        }
    }

    @Override
    public int getRunningJobsCount() {
        try {
            return clusterInfoGatherer.getNodeInfo().getNumOfRunningJobs();
        } catch (Throwable t) {
            logMetricError("Running Jobs Count", t);
            return -1;
        }
    }

    @Override
    public int getEnqueuedJobsCount() {
        try {
            return clusterInfoGatherer.getNodeInfo().getNumOfEnqueuedJobs();
        } catch (Throwable t) {
            logMetricError("Enqueued Jobs Count", t);
            return -1;
        }
    }

    @Resource
    public void setSystemInformationManager(SystemInformationManager systemInformationManager) {
        this.systemInformationManager = systemInformationManager;
    }

    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Resource
    public void setWorkerManager(WorkerManager workerManager) {
        this.workerManager = workerManager;
    }

}
