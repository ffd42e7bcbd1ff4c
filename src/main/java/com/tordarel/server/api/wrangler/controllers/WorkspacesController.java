/*
 * Serves workspace creation, deletion, listing and lookup by id, forwarding each call to
 * WorkspaceService. It returns 201 with a Location header for creation, 204 for deletion and 200
 * for reads.
 */
package com.tordarel.server.api.wrangler.controllers;

import com.tordarel.server.api.wrangler.session.WorkspaceService;
import com.tordarel.server.api.wrangler.generated.v1.WorkspacesApi;
import com.tordarel.server.api.wrangler.generated.v1.model.Workspace;
import com.tordarel.server.api.wrangler.generated.v1.model.WorkspaceCollection;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class WorkspacesController implements WorkspacesApi {

	private WorkspaceService workspaceService;

	public ResponseEntity<Workspace> createWorkspace(@Valid Workspace createWorkspaceRequest) {
		// Creation and deletion call the createWorkspace2 and deleteWorkspace2 variants of the
		// service, while listing and lookup call getWorkspaces and getWorkspace.
		Workspace workspace = workspaceService.createWorkspace2(createWorkspaceRequest);
		HttpHeaders httpHeaders = new HttpHeaders();
		// The created workspace's self link becomes the Location header.
		httpHeaders.add("Location", workspace.getAtSelf());
		return new ResponseEntity<>(workspace, httpHeaders, HttpStatus.CREATED);
	}

	public ResponseEntity<Void> deleteWorkspace(String workspaceId) {
		workspaceService.deleteWorkspace2(workspaceId);
		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	public ResponseEntity<WorkspaceCollection> getAllWorkspaces() {
		WorkspaceCollection workspaces = workspaceService.getWorkspaces();
		return new ResponseEntity<>(workspaces, HttpStatus.OK);
	}

	public ResponseEntity<Workspace> getWorkspace(String workspaceId) {
		Workspace workspace = workspaceService.getWorkspace(workspaceId);
		return new ResponseEntity<>(workspace, HttpStatus.OK);
	}

	/**
	 * Injected by the property name workspaceService, or by type if no bean has that name.
	 */
	@Resource
	public void setWorkspaceService(WorkspaceService workspaceService) {
		this.workspaceService = workspaceService;
	}

}
