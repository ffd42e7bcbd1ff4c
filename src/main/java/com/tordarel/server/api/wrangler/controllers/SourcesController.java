/*
 * Serves source endpoints: listing sources, previewing an unsaved source definition, uploading or
 * replacing a file-backed source, and creating, reading, updating, deleting and previewing sources
 * within a workspace. Each method forwards to SourceService or PreviewService and maps the outcome
 * to a status. Creation gives 201 with a Location header from the result's self link, reads,
 * updates and replacement give 200, and deletion gives 204.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.wrangler.service.preview.PreviewService;
import com.tordarel.server.api.wrangler.source.SourceService;
import com.tordarel.server.api.wrangler.generated.v1.SourcesApi;
import com.tordarel.server.api.wrangler.generated.v1.WorkspacesSourcesApi;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceCollection;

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
public class SourcesController implements SourcesApi, WorkspacesSourcesApi {

	private SourceService sourceService;
	/**
	 * Computes previews both for an inline source body and for a stored source.
	 */
	private PreviewService dataPreviewService;

	public ResponseEntity<SourceCollection> getSources(@Valid String type,
			@Valid String workspaceId) {
		SourceCollection result = sourceService.listSources(type, workspaceId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	public ResponseEntity<DataPreview> getPreview(
			@NotNull @Valid Integer limit, @Valid Source body, 
			@Valid String type) {
		// limit is unboxed here, so a null that got past validation throws NullPointerException.
		DataPreview result = dataPreviewService.previewSource(type, body, limit.intValue());
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

    public ResponseEntity<Source> uploadFile(String file,
    		@NotNull @Valid String type,
    		@NotNull @Valid String fileName,
    		@Valid InputStreamResource body) {
        // The try-with-resources closes the upload stream after createFileSource returns or
        // throws, so the service must read everything it needs before returning.
        try (InputStream is = body.getInputStream()) {
            Source result = sourceService.createFileSource(file, type, fileName, is);
    		HttpHeaders httpHeaders = new HttpHeaders();
    		// Location is the new source's self link, so a client can fetch the source without
    		// building its URL.
    		httpHeaders.add("Location", result.getAtSelf());
            return new ResponseEntity<>(result, httpHeaders, HttpStatus.CREATED);
        } catch (IOException e) {
        	// An IOException from opening or closing the stream becomes a MessageException that
        	// carries only its message; the cause is not kept.
        	throw new MessageException(e.getMessage());
        }
    }

    public ResponseEntity<Source> createSource(String workspaceId,
    		@Valid Source sourceCreateProperties) {
    	Source result = sourceService.createSource(workspaceId, sourceCreateProperties);
    	HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Location", result.getAtSelf());
    	return new ResponseEntity<>(result, httpHeaders, HttpStatus.CREATED);
    }

    public ResponseEntity<Source> updateSource(String file,
    		String type,
    		@Valid Source sourceUpdateProperties) {
    	// Returns 200 and no Location header, unlike creation.
    	Source result = sourceService.updateSource(file, type, sourceUpdateProperties);
    	return new ResponseEntity<>(result, HttpStatus.OK);
    }

    public ResponseEntity<Source> replaceFile(String file,
    		String type,
    		@NotNull @Valid String fileName,
    		@Valid InputStreamResource body) {
        try (InputStream is = body.getInputStream()) {
            // Same stream handling as uploadFile, but the source already exists, so the status is
            // 200 even though a Location header is still sent.
            Source result = sourceService.replaceFileSource(file, type, fileName, is);
            HttpHeaders httpHeaders = new HttpHeaders();
    		httpHeaders.add("Location", result.getAtSelf());
            return new ResponseEntity<>(result, httpHeaders, HttpStatus.OK);
        } catch (IOException e) {
        	throw new MessageException(e.getMessage());
        }
    }

    public ResponseEntity<Source> getSource(String workspaceId,
    		String sourceId) {
    	Source result = sourceService.getSource(workspaceId, sourceId);
    	return new ResponseEntity<>(result, HttpStatus.OK);
    }

    public ResponseEntity<Void> deleteSource(String workspaceId,
    		String sourceId) {
    	sourceService.deleteSource(workspaceId, sourceId);
    	// The 204 response has no body; the deleted source is not echoed back.
    	return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    public ResponseEntity<DataPreview> getSourcePreview(String workspaceId,
    		String sourceId,
    		@NotNull @Valid Integer limit) {
    	DataPreview result = dataPreviewService.previewSourceById(workspaceId, sourceId, limit.intValue());
		return new ResponseEntity<>(result, HttpStatus.OK);
    }

	@Resource
	public void setSourceService(SourceService sourceService) {
		this.sourceService = sourceService;
	}

	@Resource
	public void setDataPreviewService(PreviewService dataPreviewService) {
		this.dataPreviewService = dataPreviewService;
	}

}
