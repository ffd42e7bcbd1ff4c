/*
 * Serves job inspector REST endpoints from the generated JobsApi interface. Job content,
 * propagated metadata, allocation analysis, OAuth2 connection status and the OAuth2 authorization
 * URL all delegate to the injected JobResource and return 200. Component icons are looked up
 * directly in ComponentIcons.
 */
package com.tordarel.server.api.inspector.controller;

import com.tordarel.server.api.inspector.controller.job.ComponentIcons;
import com.tordarel.server.api.inspector.controller.job.JobResource;
import com.tordarel.server.api.inspector.generated.v1.JobsApi;
import com.tordarel.server.api.inspector.generated.v1.model.AllocationResponse;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.OAuth2ConnectionStatus;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class JobsController implements JobsApi {

	/**
	 * Set by the setter at the end of the class; every handler except getIcon uses it.
	 */
	private JobResource jobInspectorService;

    @Override
    public ResponseEntity<JobContent> getJobContent(String sandboxCode, String path, Long runId) {
    	JobContent jobInfo = jobInspectorService.getJobContent2(sandboxCode, path, runId);
    	return new ResponseEntity<>(jobInfo, HttpStatus.OK);
    }

    @Override
    public ResponseEntity<Resource> getIcon(String typeId, Integer size) {
        // A null URL from ComponentIcons gives 404 with an empty body.
        URL url = ComponentIcons.getIconUrl(typeId, size);
        if (url == null) {
            return ResponseEntity.notFound().build();
        }
        UrlResource resource = new UrlResource(url);
        // Lets clients cache the icon for one day, sent as Cache-Control max-age=86400.
        return ResponseEntity.ok().cacheControl(CacheControl.maxAge(1, TimeUnit.DAYS)).body(resource);
    }

    @Override
    public ResponseEntity<PropagationResponse> getPropagationMetadata(@NotNull @Valid String sandboxCode, @NotNull @Valid String jobUrl) {

    	PropagationResponse propagationResponse = jobInspectorService.getPropagationMetadata2(sandboxCode, jobUrl);
        return new ResponseEntity<>(propagationResponse, HttpStatus.OK);
    }

    @Override
	public ResponseEntity<AllocationResponse> getAllocation(@NotNull @Valid String sandboxCode, @NotNull @Valid String jobPath) {
    	// The allocation is the service's graph analysis of the job at jobPath in the given
    	// sandbox.
    	AllocationResponse allocation = jobInspectorService.analyseGraph2(sandboxCode, jobPath);

        return new ResponseEntity<>(allocation, HttpStatus.OK);
	}

    @Override
	public ResponseEntity<OAuth2ConnectionStatus> getOAuth2ConnectionStatus(@NotNull @Valid String sandboxCode,
			@NotNull @Valid String path,
			@NotNull @Valid String connectionName,
			@NotNull @Valid Boolean forceRefresh) {

		// forceRefresh is passed through unchanged; the controller only wraps the returned status.
		final OAuth2ConnectionStatus result = jobInspectorService.getOAuth2ConnectionStatus(sandboxCode, path, connectionName, forceRefresh);
		return new ResponseEntity<>(result, HttpStatus.OK);

	}

	@Override
	public ResponseEntity<String> getOAuth2ConnectionAuthUrl(@NotNull @Valid String sandboxCode,
			@NotNull @Valid String path,
			@NotNull @Valid String connectionName) {

		final String result = jobInspectorService.getOAuth2ConnectionAuthUrl(sandboxCode, path, connectionName);
		return new ResponseEntity<>(result, HttpStatus.OK);

	}


    /**
     * Fully qualified because Resource in this file already names Spring's
     * org.springframework.core.io.Resource, used as the icon body type.
     */
    @javax.annotation.Resource
    public void setJobInspectorService(JobResource jobInspectorService) {
    	this.jobInspectorService = jobInspectorService;
    }

}
