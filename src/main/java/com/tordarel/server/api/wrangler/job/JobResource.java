/*
 * Builds references to wrangler jobs nested under a workspace and creates job model objects filled
 * in from them. The one-argument constructor addresses a workspace's jobs collection and the
 * two-argument one addresses a single job. newJob and newJobCollection copy the reference's URL,
 * type name and, for a job, its id into new model instances.
 */
package com.tordarel.server.api.wrangler.job;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.wrangler.generated.v1.model.Job;
import com.tordarel.server.api.wrangler.generated.v1.model.JobCollection;
import com.tordarel.server.api.wrangler.session.WorkspaceResource;

public class JobResource extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String JOBS_PATH = "/jobs";

	public static final String JOB_TYPE = Job.class.getSimpleName();
	public static final String JOB_COLLECTION_TYPE = JobCollection.class.getSimpleName();

	public JobResource(String workspaceId) {
		super(new WorkspaceResource(workspaceId), JOBS_PATH);
	}

	public JobResource(String workspaceId, String jobId) {
		super(new WorkspaceResource(workspaceId), JOBS_PATH, jobId);
	}

	public Job newJob() {
		Job job = new Job();
		job.setAtSelf(getUrl());
		job.setAtType(JOB_TYPE);
		job.setId(getId());
		return job;
	}

	public JobCollection newJobCollection() {
		JobCollection jobCollection = new JobCollection();
		jobCollection.setAtSelf(getUrlPrefix());
		jobCollection.setAtType(JOB_COLLECTION_TYPE);
		return jobCollection;
	}
}
