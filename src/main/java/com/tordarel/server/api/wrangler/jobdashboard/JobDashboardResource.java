/*
 * Points at the jobs dashboard, which sits at the root rather than under a workspace, and creates
 * its model objects. A collection gets the dashboard's URL prefix as its self link and its type
 * name. newElement returns a bare element with no link or type, so the caller fills in every
 * field.
 */
package com.tordarel.server.api.wrangler.jobdashboard;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElement;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElementCollection;

public class JobDashboardResource extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String JOBS_DASHBOARD_PATH = "/jobs-dashboard";
	
	public static final String JOB_DASHBOARD_ELEMENT_TYPE = JobDashboardElement.class.getSimpleName();
	public static final String JOB_DASHBOARD_ELEMENT_COLLECTION_TYPE = JobDashboardElementCollection.class.getSimpleName();
	
	public JobDashboardResource() {
		super(ROOT, JOBS_DASHBOARD_PATH);
	}

	public JobDashboardElement newElement() {
		return new JobDashboardElement();
	}

	public JobDashboardElementCollection newCollection() {
		JobDashboardElementCollection collection = new JobDashboardElementCollection();
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(JOB_DASHBOARD_ELEMENT_COLLECTION_TYPE);
		return collection;
	}
	
}
