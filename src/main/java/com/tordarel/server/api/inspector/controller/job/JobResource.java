/*
 * Turns job-inspection requests into server facade calls made under the current session token, and
 * converts facade exceptions into HTTP-style ones. Missing sandboxes, items, runs or subgraphs
 * become NotFound, sandbox security errors become Forbidden, and bad arguments become BadRequest.
 * The methods load a job's content by sandbox path or by run, return propagated metadata,
 * summarise a graph allocation as per-component counts, and report or fetch the OAuth2
 * authorization of a job's connections. No state is kept between calls beyond the inherited facade
 * and session accessors.
 */
package com.tordarel.server.api.inspector.controller.job;

import com.tordarel.server.api.common.rest.exception.BadRequestException;
import com.tordarel.server.api.common.rest.exception.ForbiddenException;
import com.tordarel.server.api.common.rest.exception.NotFoundException;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.inspector.generated.v1.model.AllocationResponse;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.OAuth2ConnectionStatus;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.exceptions.WranglerSubgraphNotFoundException;
import com.tordarel.server.allocation.GraphAllocationException;
import com.tordarel.server.worker.commons.cluster.ComponentPlan;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.cluster.WorkerPlan;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.exception.OAuth2ConnectionInfo;
import org.jetel.util.ExceptionUtils;

public class JobResource extends BaseRestController {

	/**
	 * Accepts exactly two ways to address a job: runId alone, or sandboxCode together with
	 * jobPath. Every other mix of null and non-null arguments throws BadRequest before the facade
	 * is called, so response is always set by the time it is cast at the end.
	 */
	public JobContent getJobContent2(String sandboxCode, String jobPath, Long runId) {
		try {
			Response response = null;
			if (sandboxCode == null && jobPath == null && runId == null) {
				throw new BadRequestException("Misssing sandboxCode with jobPath or runId");
			} else if (runId != null) {
				if (sandboxCode != null) {
					throw new BadRequestException("sandboxCode cannot be specified with runId");
				} else if (jobPath != null) {
					throw new BadRequestException("jobPath cannot be specified with runId");
				} else {
					response = getServerFacade().getJobContent(getSessionToken(), runId);
				}
			} else if (sandboxCode != null) {
				if (jobPath != null) {
					response = getServerFacade().getJobContent(getSessionToken(), sandboxCode, jobPath);
				} else {
					throw new BadRequestException("Missing jobPath");
				}
			} else if (jobPath != null) {
				throw new BadRequestException("Missing sandboxCode");
			}
			return (JobContent) response.getBean();
		} catch (SandboxNotFoundException | SandboxItemNotFoundException e) {
			throw new NotFoundException("Job not found", e);
		} catch (RunRecordNotFoundException e) {
			throw new NotFoundException("Run record not found", e);
		} catch (WranglerSubgraphNotFoundException e) {
			throw new NotFoundException("Wrangler subgraph not found", e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the facade is reported as a bad request rather than
			// a server failure.
			throw new BadRequestException("Could not load job content", e);
		}
	}
	
	public PropagationResponse getPropagationMetadata2(String sandboxCode, String graphPath) {
		try {
			Response response = getServerFacade().getPropagationMetadata(getSessionToken(), sandboxCode, graphPath);
			return (PropagationResponse) response.getBean();
		} catch (SandboxNotFoundException | SandboxItemNotFoundException e) {
			throw new NotFoundException("Job not found", e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		}
	}

	/**
	 * Counts how many component plans each component ID has across all worker plans. For example,
	 * "READER" planned on two workers and "WRITER" on one gives {"READER": 2, "WRITER": 1}. A null
	 * or invalid plan yields a null result with no error. An allocation failure yields a null
	 * result plus the error message, so it is returned in the body instead of being thrown.
	 */
	public AllocationResponse analyseGraph2(String sandboxCode, String graphPath) {
		AllocationResponse raw = new AllocationResponse();
		
		try {
			TransformationPlan2 plan = getServerFacade().analyseGraph(getSessionToken(), sandboxCode, graphPath);
			if (plan == null || !plan.isValid()) {
				raw.setResult(null);
			} else {
				Map<String, Integer> componentPlans = new HashMap<>();
				for (WorkerPlan workerPlan : plan.getWorkerPlans().values()) {
					for (ComponentPlan componentPlan : workerPlan.getComponentPlans().values()) {
						String componentId = componentPlan.getComponentId();
						Integer count = componentPlans.get(componentId);
						
						if (count != null) {
							// The pre-increment makes sure the incremented value is the one
							// stored; a post-increment would store the old count.
							componentPlans.put(componentId, ++count);
						} else {
							componentPlans.put(componentId, 1);
						}
					}
				}
				raw.setResult(componentPlans);
			}
		} catch (GraphAllocationException e) {
			raw.setError(ExceptionUtils.getMessage(e));
			raw.setResult(null);
		} catch (SandboxNotFoundException | SandboxItemNotFoundException e) {
			throw new NotFoundException("Sandbox not found", e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		}
		
		return raw;
	}
	
	/**
	 * Fetches the job's OAuth2 connection list, narrowed by connectionId and the global flag, and
	 * reports the authorization state of the entry whose ID matches.
	 */
	public OAuth2ConnectionStatus getOAuth2ConnectionStatus(String sandboxCode, String jobId, String connectionId, Boolean global) {
		Response<?> response = null;
		try {
			response = getServerFacade().getGraphOAuth2ConnectionsList(
					getSessionToken(), 
					sandboxCode, 
					jobId, 
					connectionId, 
					global,
					false);
		} catch (SandboxNotFoundException | SandboxItemNotFoundException e) {
			throw new NotFoundException("Sandbox not found", e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		}
		
		// A failed response becomes NotFound, with the exception of the first attached message as
		// its cause.
		if (!response.isOk()) {
			throw new NotFoundException("Error when retriving list of connections", response.getMessages().get(0).getException());
		} else {
			@SuppressWarnings("unchecked")
			List<OAuth2ConnectionInfo> connections = (List<OAuth2ConnectionInfo>) response.getBean();
			for (OAuth2ConnectionInfo connection : connections) {
				// The list may hold other connections, so each one is matched by ID; if none
				// matches, the loop falls through to the NotFound at the end.
				if (connection.getId().equals(connectionId)) {
					OAuth2ConnectionStatus status = new OAuth2ConnectionStatus();
					status.setConnectionId(connection.getId());
					status.setAuthorized(connection.isAuthorized());
					return status;
				}
			}
		}
		
		throw new NotFoundException("Connection with id [" + connectionId + "] not found");
	}
	
	/**
	 * Returns the authorization URL that the facade gives for one connection of the job, as a
	 * plain string.
	 */
	public String getOAuth2ConnectionAuthUrl(String sandboxCode, String jobId,
			String connectionId) {
		Response<?> response = null;
		try {
			response = getServerFacade().getGraphOAuth2ConnectionAuthUrl(
					getSessionToken(), 
					sandboxCode, 
					jobId, 
					connectionId);
		} catch (SandboxNotFoundException | SandboxItemNotFoundException e) {
			throw new NotFoundException("Sandbox not found", e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		}
		
		if (!response.isOk()) {
			throw new NotFoundException("Error when retriving connection " + connectionId, response.getMessages().get(0).getException());
		} else {
			return (String) response.getBean();
		}
	}
}
