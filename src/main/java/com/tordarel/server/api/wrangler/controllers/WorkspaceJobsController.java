/*
 * Serves job endpoints inside a workspace: create, read, update, delete, data preview,
 * configuration check, export, import and execution. Job lifecycle, export, import and execution
 * go to WranglerJobService, previews go to PreviewService and configuration checks go to
 * CheckConfigResource, each injected through a setter. Optional Boolean flags are read as false
 * when null, and import and export bodies are handled as streams.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.wrangler.checkconfig.CheckConfigResource;
import com.tordarel.server.api.wrangler.service.preview.PreviewService;
import com.tordarel.server.api.wrangler.job.WranglerJobService;
import com.tordarel.server.api.wrangler.generated.v1.WorkspacesJobsApi;
import com.tordarel.server.api.wrangler.generated.v1.model.CheckConfig;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Job;
import com.tordarel.server.api.wrangler.generated.v1.model.JobCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.JobImportResult;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class WorkspaceJobsController implements WorkspacesJobsApi {

	private WranglerJobService jobService;
	private PreviewService dataPreviewService;
	private CheckConfigResource checkConfigService;
	
    public ResponseEntity<JobCollection> getJobs(String workspaceId,
    		@Valid String type) {
    	JobCollection jobs = jobService.listJobs(workspaceId, type);
    	return new ResponseEntity<>(jobs, HttpStatus.OK);
    }

    public ResponseEntity<Job> createJob(String workspaceId,
    		@Valid Job jobCreateProperties) {
    	Job job = jobService.createJob(workspaceId, jobCreateProperties);
    	HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Location", job.getAtSelf());
    	return new ResponseEntity<>(job, httpHeaders, HttpStatus.CREATED);
    }

    public ResponseEntity<Job> getJob(String workspaceId,
    		String jobId) {
    	Job job = jobService.getJob(workspaceId, jobId);
    	return new ResponseEntity<>(job, HttpStatus.OK);
    }

    public ResponseEntity<Job> updateJob(String workspaceId,
    		String jobId,
    		@Valid Job jobUpdateProperties) {
    	Job job = jobService.updateJob(workspaceId, jobId, jobUpdateProperties);
    	return new ResponseEntity<>(job, HttpStatus.OK);
    }

    public ResponseEntity<Void> deleteJob(String workspaceId,
    		String jobId) {
    	jobService.deleteJob(workspaceId, jobId);
    	return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    public ResponseEntity<DataPreview> getJobPreview(String workspaceId,
    		String jobId,
    		@NotNull @Valid Integer offset,
    		@NotNull @Valid Integer limit,
    		@NotNull @Valid Integer columns) {
    	// All three values are unboxed and passed in the order offset, limit, columns; a null
    	// reaching this line throws NullPointerException.
    	DataPreview dataPreview = dataPreviewService.previewJob(workspaceId, jobId, offset.intValue(), limit.intValue(), columns.intValue());
    	return new ResponseEntity<>(dataPreview, HttpStatus.OK);
    }

    public ResponseEntity<CheckConfig> getCheckConfig(String workspaceId,
    		String jobId) {
    	CheckConfig checkConfig = checkConfigService.getCheckConfig(workspaceId, jobId);
    	return new ResponseEntity<>(checkConfig, HttpStatus.OK);
    }

    public ResponseEntity<InputStreamResource> exportJob(String workspaceId,
    		String jobId,
    		@Valid Boolean addInputData) {
    	// A missing addInputData flag counts as false; only an explicit true passes true to the
    	// service.
    	TempFileInputStream inputStream = jobService.exportJob(workspaceId, jobId, addInputData != null && addInputData.booleanValue());
		HttpHeaders httpHeaders = new HttpHeaders();
		// The temp-file stream fills in its own response headers before it is wrapped as the body.
		inputStream.applyHeaders(httpHeaders);
		// The body is streamed from the temporary file; this method does not close the stream.
		return new ResponseEntity<>(new InputStreamResource(inputStream), httpHeaders, HttpStatus.OK);
    }

    public ResponseEntity<JobImportResult> importJob(String workspaceId,
    		@Valid InputStreamResource body,
    		@Valid Boolean createSources) {
        // The uploaded stream is closed when importJob returns or throws, so the service must
        // finish reading it first.
        try (InputStream is = body.getInputStream()) {
            // createSources also defaults to false when omitted.
            JobImportResult job = jobService.importJob(workspaceId, is, createSources != null && createSources.booleanValue());
            HttpHeaders httpHeaders = new HttpHeaders();
            // Location is set only when the import produced a job, since the result can come back
            // without one.
            if (job.getJob() != null) {
        		httpHeaders.add("Location", job.getJob().getAtSelf());
            }
            // Import answers 200, not 201, even when a job was created.
            return new ResponseEntity<>(job, httpHeaders, HttpStatus.OK);
        } catch (IOException e) {
            // Unlike in SourcesController, the IOException is kept as the cause.
            throw new MessageException("Failed to import job", e);
        }
    }

    public ResponseEntity<Void> executeJob(String workspaceId,
    		String jobId,
    		@Valid Boolean excluded) {
    	// excluded likewise defaults to false when null.
    	jobService.executeJob(workspaceId, jobId, excluded != null && excluded.booleanValue());
    	// Execution answers 201 with no body and no Location header, so the response does not
    	// identify the run.
    	return new ResponseEntity<>(HttpStatus.CREATED);
    }

    @Resource
    public void setJobService(WranglerJobService jobService) {
		this.jobService = jobService;
	}

    @Resource
	public void setDataPreviewService(PreviewService dataPreviewService) {
		this.dataPreviewService = dataPreviewService;
	}

    @Resource
	public void setCheckConfigService(CheckConfigResource checkConfigService) {
		this.checkConfigService = checkConfigService;
	}

}
