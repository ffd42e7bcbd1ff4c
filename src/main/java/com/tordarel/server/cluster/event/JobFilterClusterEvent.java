package com.tordarel.server.cluster.event;

import com.tordarel.server.facade.api.commands.JobFilter;

/**
 * Cluster event carrying a job filter.
 *
 */
public class JobFilterClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = -6253886788360686023L;
    /**
     * jobId and filter may both be null; nothing here checks either.
     */
    private final String jobId;
    private final JobFilter filter;
    private final boolean includeChildren;

    /**
     * Constructs job filter cluster event
     * @param sourceName
     * @param jobId - job id
     * @param filter - jobs filter
     * @param includeChildren - cascade also to children jobs
     */
    public JobFilterClusterEvent(String sourceName, String jobId, JobFilter filter, boolean includeChildren) {
        // The filter is kept as a reference; later changes to it are visible through this event.
        super(sourceName);
        this.jobId = jobId;
        this.filter = filter;
        this.includeChildren = includeChildren;
    }

    public String getJobId() {
        return jobId;
    }

    public JobFilter getFilter() {
        return filter;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }
}
