package com.tordarel.server.cluster.event;

/**
 * Event contains job ID and run ID to be executed.
 *
 */
public class RunClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 1898299065690126864L;

    /**
     * All fields are final, so the event is immutable after construction apart from referenced
     * objects.
     */
    private final String jobId;
    private final long runId;
    private final boolean forced;

    /**
     * Constructs RunClusterEvent
     * @param sourceName
     * @param jobId
     * @param runId
     * @param forced
     */
    public RunClusterEvent(String sourceName, String jobId, long runId, boolean forced) {
        // runId is a primitive long, so an absent run cannot be null; it is stored as given.
        super(sourceName);
        this.jobId = jobId;
        this.runId = runId;
        this.forced = forced;
    }

    /**
     * @return run ID to be executed
     */
    public long getRunId() {
        return runId;
    }

    /**
     * @return run forced flag
     */
    public boolean isForced() {
        return forced;
    }

    /**
     * @return run job ID
     */
    public String getJobId() {
        return jobId;
    }
}
