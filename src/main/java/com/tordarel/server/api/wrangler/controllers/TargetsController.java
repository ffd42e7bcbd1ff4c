/*
 * Serves target endpoints: listing targets, and creating, reading, updating and deleting a target
 * within a workspace. Every method forwards to TargetService. Creation answers 201 with a Location
 * header set to the created target's self link, reads and updates answer 200, and deletion answers
 * 204 with no body.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.wrangler.target.TargetService;
import com.tordarel.server.api.wrangler.generated.v1.TargetsApi;
import com.tordarel.server.api.wrangler.generated.v1.WorkspacesTargetsApi;
import com.tordarel.server.api.wrangler.generated.v1.model.Target;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetCollection;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class TargetsController implements TargetsApi, WorkspacesTargetsApi {

	/**
	 * Injected through setTargetService; every endpoint depends on it.
	 */
	private TargetService targetService;

	public ResponseEntity<TargetCollection> getTargets(@Valid String type,
			@Valid String workspaceId) {
		// Both filters are passed through unchanged.
		TargetCollection result = targetService.listTargets(type, workspaceId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	public ResponseEntity<Target> createTarget(String workspaceId,
			@Valid Target body) {
		Target result = targetService.createTarget(workspaceId, body);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Location", result.getAtSelf());
		return new ResponseEntity<>(result, httpHeaders, HttpStatus.CREATED);
	}

    public ResponseEntity<Target> getTarget(String workspaceId,
    		String targetId) {
    	Target result = targetService.getTarget(workspaceId, targetId);
		return new ResponseEntity<>(result, HttpStatus.OK);
    }

    public ResponseEntity<Target> updateTarget(String workspaceId,
    		String targetId,
    		@Valid Target targetUpdateProperties) {
    	Target result = targetService.updateTarget(workspaceId, targetId, targetUpdateProperties);
		return new ResponseEntity<>(result, HttpStatus.OK);
    }

    public ResponseEntity<Void> deleteTarget(String workspaceId,
    		String targetId) {
    	// deleteTarget returns nothing, so success is signalled only by the absence of an
    	// exception.
    	targetService.deleteTarget(workspaceId, targetId);
    	return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

	@Resource
	public void setTargetService(TargetService targetService) {
		this.targetService = targetService;
	}

}
