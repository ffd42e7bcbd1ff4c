/*
 * Base for references that turn a cluster node into a REST model. createNode stamps the model with
 * this reference's URL and the ClusterNode type name. createNodeWithLinks adds suspend and resume
 * action URLs, and createWorker builds a worker model that carries a restart URL. Each link is a
 * child reference with this resource as its parent, so the action URLs follow whichever subclass
 * is used, for example the nodes collection or a ServerReference.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNode;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeLinks;
import com.tordarel.server.api.rest.generated.v1.model.Worker;
import com.tordarel.server.api.rest.generated.v1.model.WorkerLinks;

public abstract class ClusterNodeResource extends ResourceReference {
	private static final long serialVersionUID = 1L;

	public static final String NODE_TYPE = ClusterNode.class.getSimpleName();


	protected ClusterNodeResource(ResourceReference reference, String relativePath) {
		super(reference, relativePath);
	}

	protected ClusterNodeResource(ResourceReference reference, String relativePath, String id) {
		super(reference, relativePath, id);
	}


	public ClusterNode createNode() {
		ClusterNode node = new ClusterNode();
		node.setAtSelf(getUrl());
		node.setAtType(NODE_TYPE);
		return node;
	}
	
	public ClusterNode createNodeWithLinks() {
		ClusterNode node = createNode();
		ClusterNodeLinks links = new ClusterNodeLinks();
		SuspendLink suspendLink = new SuspendLink(this);
		links.setSuspend(suspendLink.getUrl());
		ResumeLink resumeLink = new ResumeLink(this);
		links.setResume(resumeLink.getUrl());
		node.setAtLinks(links);
		return node;
	}
	
	/**
	 * Only the links are set here; the caller fills in the worker's name and status.
	 */
	public Worker createWorker() {
		Worker worker = new Worker();
		WorkerLinks links = new WorkerLinks();
		RestartLink restartLink = new RestartLink(this);
		links.setRestart(restartLink.getUrl());
		worker.setAtLinks(links);
		return worker;
	}

}
