/*
 * Exposes the jobs dashboard listing and the detail of a single job. Both pass the request's type
 * and id straight to JobDashboardService and return its result with status 200.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.wrangler.jobdashboard.JobDashboardService;
import com.tordarel.server.api.wrangler.generated.v1.JobsDashboardApi;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElement;
import com.tordarel.server.api.wrangler.generated.v1.model.JobDashboardElementCollection;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class JobsDashboardController implements JobsDashboardApi {

	private JobDashboardService jobsDashboardService;

	public ResponseEntity<JobDashboardElementCollection> getJobsDashboard(
			@Valid String type,
			@Valid String id) {
		JobDashboardElementCollection result = jobsDashboardService.listJobs(type, id);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	public ResponseEntity<JobDashboardElement> getJobDetail(String id,
			@Valid String type) {
		// The service takes type before id, the reverse of this method's parameter order, so the
		// two arguments cross over in this call.
		JobDashboardElement result = jobsDashboardService.getJob(type, id);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Resource
	public void setJobsDashboardService(JobDashboardService jobsDashboardService) {
		this.jobsDashboardService = jobsDashboardService;
	}
}
