/*
 * Builds the link and type metadata for workspace REST payloads. A reference is made either for
 * the whole collection (no id) or for one workspace id. Each factory method stamps that
 * reference's URL, type name and, for a single workspace, its id onto a new generated model
 * object.
 */
package com.tordarel.server.api.wrangler.session;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.wrangler.generated.v1.model.Workspace;
import com.tordarel.server.api.wrangler.generated.v1.model.WorkspaceCollection;

public class WorkspaceResource extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String WORKSPACES_PATH = "/workspaces";

	/**
	 * Type names are the simple class names of the generated models, so renaming those classes
	 * changes the type values clients see.
	 */
	public static final String WORKSPACE_TYPE = Workspace.class.getSimpleName();
	public static final String WORKSPACE_COLLECTION_TYPE = WorkspaceCollection.class
			.getSimpleName();

	public WorkspaceResource() {
		super(ROOT, WORKSPACES_PATH);
	}

	public WorkspaceResource(String workspaceId) {
		super(ROOT, WORKSPACES_PATH, workspaceId);
	}

	public Workspace createWorkspace() {
		Workspace workspace = new Workspace();
		workspace.setAtSelf(getUrl());
		workspace.setAtType(WORKSPACE_TYPE);
		workspace.setId(getId());
		return workspace;
	}

	public WorkspaceCollection createWorkspaceCollection() {
		WorkspaceCollection workspaceCollection = new WorkspaceCollection();
		workspaceCollection.setAtSelf(getUrlPrefix());
		workspaceCollection.setAtType(WORKSPACE_COLLECTION_TYPE);
		return workspaceCollection;
	}

}
