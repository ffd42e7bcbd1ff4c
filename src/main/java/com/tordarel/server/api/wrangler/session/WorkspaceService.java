/*
 * Maps between REST workspace models and persistent Sandbox records, and passes each read, list,
 * create and delete to the server facade with the caller's session token. Facade exceptions become
 * REST exceptions: a missing workspace becomes a conflict, security failures become resource
 * errors, and exceeding the user limit becomes a dedicated limit exception. Creation fills in a
 * default id and root path before conversion. Results are converted back through
 * WorkspaceResource, so each carries its self link and type.
 */
package com.tordarel.server.api.wrangler.session;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.exception.WranglerUserLimitException;
import com.tordarel.server.api.wrangler.generated.v1.model.Workspace;
import com.tordarel.server.api.wrangler.generated.v1.model.WorkspaceCollection;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.List;

import org.jetel.util.string.UnicodeBlanks;

public class WorkspaceService  extends WranglerResourceBase {

	public Workspace getWorkspace(String workspaceId) {
		Sandbox sandbox = findSandbox(workspaceId);
		return toWorkspace(sandbox);
	}

	public WorkspaceCollection getWorkspaces() {
		List<Sandbox> sandboxes = getWorkspaceSandboxes2();
		return toWorkspaceCollection(sandboxes);
	}

	/**
	 * Fails with a MessageException carrying the facade's messages when the response is not ok or
	 * has no bean; an invalid path raised during creation is wrapped in the same way.
	 */
	public Workspace createWorkspace2(Workspace workspace) {
		try {
			// toSandbox writes the defaulted id and root path back into the caller's workspace
			// object, so the argument is changed even if creation then fails.
			Sandbox sandbox = toSandbox(workspace);
			Response response = getServerFacade().createWorkspace(getSessionToken(), sandbox);
			if (response.isOk() && response.getBean() != null) {
				return toWorkspace((Sandbox) response.getBean());
			} else {
				throw new MessageException("Could not create workspace", response
						.getMessages());
			}
		} catch (InvalidPathException e) {
			throw new MessageException("Could not create workspace", e);
		} catch (NumberOfWranglerUsersExceededException e) {
			throw new WranglerUserLimitException(e);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not create workspace", e);
		}
	}

	public void deleteWorkspace2(String workspaceId) {
		try {
			// The lookup runs first, so an unknown id fails as a conflict before any delete is
			// attempted.
			Sandbox sandbox = findSandbox(workspaceId);
			Response response = getServerFacade().deleteWorkspace(getSessionToken(), sandbox);
			if (!response.isOk()) {
				throw new MessageException("Could not delete workspace", response.getMessages());
			}
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not delete workspace", e);
		}
	}

	public Sandbox findSandbox(String workspaceId) {
		// The reference is built before the lookup so that both error paths can point at the
		// requested workspace.
		WorkspaceResource workspaceRef = new WorkspaceResource(workspaceId);
		try {
			return getServerFacade().getWorkspaceSandbox(getSessionToken(), workspaceId);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Workspace was not found", workspaceRef, e);
		} catch (SandboxSecurityException e) {
			throw new ResourceException("Could not read workspace", workspaceRef, e);
		}
	}

	public List<Sandbox> getWorkspaceSandboxes2() {
		try {
			return getServerFacade().getWorkspaceSandboxes(getSessionToken());
		} catch (SandboxSecurityException e) {
			throw new ResourceException("Could not list workspaces", e);
		}
	}

	private Sandbox toSandbox(Workspace workspace) {
		// The name is checked first because it also supplies the default id. Example: name "Sales"
		// with blank id and root path gives id "Sales" and root path "${workspaces.home}/Sales".
		if (UnicodeBlanks.isBlank(workspace.getName())) {
			throw new MessageException("Name of the workspace is missing");
		}

		if (UnicodeBlanks.isBlank(workspace.getId())) {
			// generate workspace id from workspace name
			workspace.setId(workspace.getName());
		}
		if (UnicodeBlanks.isBlank(workspace.getRootPath())) {
			// virtual path relative to workspaces home
			workspace.setRootPath("${workspaces.home}/" + workspace.getId());
		}

		Sandbox sandbox = new Sandbox();
		sandbox.setCode(workspace.getId());
		sandbox.setName(workspace.getName());
		sandbox.setRootPath(workspace.getRootPath());
		return sandbox;
	}

	public Workspace toWorkspace(Sandbox sandbox) {
		// Starting from WorkspaceResource sets the self link, type and id, with the sandbox code
		// used as the workspace id, before the remaining fields are copied.
		Workspace workspace = new WorkspaceResource(sandbox.getCode()).createWorkspace();
		workspace.setName(sandbox.getName());
		workspace.setSuspended(sandbox.getSuspended());
		workspace.setRootPath(sandbox.getRootPath());
		return workspace;
	}

	public WorkspaceCollection toWorkspaceCollection(List<Sandbox> sandboxes) {
		// The collection's link comes from the id-less reference. An empty sandbox list yields no
		// members and a total of zero.
		WorkspaceCollection workspaceCollection = new WorkspaceResource().createWorkspaceCollection();
		List<Workspace> members = new ArrayList<Workspace>();
		for (Sandbox sandbox : sandboxes) {
			members.add(toWorkspace(sandbox));
		}
		workspaceCollection.setMembers(members);
		workspaceCollection.setAtTotalItems(members.size());
		return workspaceCollection;
	}
}
