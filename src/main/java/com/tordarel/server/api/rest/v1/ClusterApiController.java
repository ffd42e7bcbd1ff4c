/*
 * Exposes cluster node operations over REST by passing each call to the injected
 * ClusterNodesService and wrapping its result in a response entity. Read endpoints answer 200. The
 * suspend and resume endpoints check the returned node statuses with isSuspended: they answer 200
 * when the requested state is already reached and 202 while it is still pending. Worker restart
 * answers 202 in every case. The support package download first checks that clustering is enabled,
 * then streams a temporary file with headers that the stream supplies.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.common.rest.TempFileInputStream;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.rest.generated.v1.ClusterApi;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeCollection;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeStatus;
import com.tordarel.server.api.rest.v1.cluster.ClusterNodesService;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ClusterApiController implements ClusterApi {

	/**
	 * Set by setClusterService; every endpoint dereferences it, so it has to be injected before
	 * any request is handled.
	 */
	private ClusterNodesService clusterService;

	@Override
	public ResponseEntity<ClusterNodeCollection> getAllClusterNodes() {

		ClusterNodeCollection clusterNodes = clusterService.getClusterNodes2();
		return new ResponseEntity<ClusterNodeCollection>(clusterNodes, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<ClusterNodeCollection> suspendCluster(
			@Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean atOnce) {

		// atOnce is false when the query parameter is absent and is handed to the service
		// unchanged.
		ClusterNodeCollection nodeCollection = clusterService.setAllSuspended(atOnce);
		// Stays true only if every returned member is SUSPENDED, so an empty member list gives
		// 200. Three nodes where one has any other status give 202.
		boolean suspended = true;
		
		for(ClusterNode node : nodeCollection.getMembers()) {
			if(!this.isSuspended(node)) {
				suspended = false;
				break;
			}
		}

		return new ResponseEntity<ClusterNodeCollection>(nodeCollection, suspended ? HttpStatus.OK : HttpStatus.ACCEPTED);
	}
	
	@Override
	public ResponseEntity<ClusterNodeCollection> resumeCluster() {

		ClusterNodeCollection nodeCollection = clusterService.resumeAll();
		// The check is the inverse of suspendCluster: a single node still SUSPENDED turns the
		// answer into 202.
		boolean resumed = true;
		
		for(ClusterNode node : nodeCollection.getMembers()) {
			if(this.isSuspended(node)) {
				resumed = false;
				break;
			}
		}

		return new ResponseEntity<ClusterNodeCollection>(nodeCollection, resumed ? HttpStatus.OK : HttpStatus.ACCEPTED);
	}
	
	@Override
	public ResponseEntity<ClusterNode> getClusterNode(@PathVariable("nodeId") String nodeId) {

		ClusterNode clusterNode = clusterService.getNode(nodeId);
		return new ResponseEntity<ClusterNode>(clusterNode, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<ClusterNode> suspendNode(@PathVariable("nodeId") String nodeId,
			@Valid @RequestParam(value = "atOnce", required = false, defaultValue = "false") Boolean atOnce) {

		ClusterNode clusterNode = clusterService.setNodeSuspended(nodeId, atOnce);
		// Answers 200 when the node reports SUSPENDED right away and 202 while suspension is still
		// under way.
		return new ResponseEntity<ClusterNode>(clusterNode, isSuspended(clusterNode) ? HttpStatus.OK : HttpStatus.ACCEPTED);
	}

	@Override
	public ResponseEntity<ClusterNode> resumeNode(@PathVariable("nodeId") String nodeId) {

		ClusterNode clusterNode = clusterService.resumeNode(nodeId);
		// The status mapping is reversed from suspendNode: a node still SUSPENDED after the call
		// gives 202.
		return new ResponseEntity<ClusterNode>(clusterNode, isSuspended(clusterNode) ? HttpStatus.ACCEPTED : HttpStatus.OK);
	}

	/**
	 * @param node ClusterNode
	 * @return if given node is now suspended
	 */
	private boolean isSuspended(ClusterNode node) {
		// Calls equals on the node's status, so the status must be non-null.
		return node.getStatus().equals(ClusterNodeStatus.SUSPENDED);
	}
	
	@Override
	public ResponseEntity<ClusterNode> restartNodeWorker(@PathVariable("nodeId") String nodeId,
			@Valid @RequestParam(value = "force", required = false, defaultValue = "false") Boolean force) {

		ClusterNode clusterNode = clusterService.restartNode(nodeId, force);
		// Answers 202 whatever state the returned node shows; force is false when the parameter is
		// absent.
		return new ResponseEntity<ClusterNode>(clusterNode, HttpStatus.ACCEPTED);
	}
	
	@Override
	public ResponseEntity<InputStreamResource> downloadClusterSupportPackage(
			@Valid @RequestParam(value = "includeServerConfiguration", required = false, defaultValue = "false") Boolean includeServerConfiguration,
			@Valid @RequestParam(value = "limitSize", required = false, defaultValue = "true") Boolean limitSize) {
		
		if (!clusterService.isClusterEnabled()) {
			// Rejects the request before any package collection starts when the server is not
			// clustered.
			throw new MessageException("This operation is only allowed on a cluster.");
		}
		
		TempFileInputStream stream = clusterService.collectClusterSupportPackages2(includeServerConfiguration, limitSize);
		
		HttpHeaders headers = new HttpHeaders();
		// The stream writes its own headers into the response before it is wrapped as the body.
		stream.applyHeaders(headers);		
		InputStreamResource resource = new InputStreamResource(stream);
		
		return new ResponseEntity<>(resource, headers, HttpStatus.OK);
	}
	
	@Resource
	public void setClusterService(ClusterNodesService clusterService) {
		this.clusterService = clusterService;
	}


}
