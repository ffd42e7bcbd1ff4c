/*
 * Reference for the /cluster/nodes collection and its members. The no-id constructor addresses the
 * collection, and the id constructor addresses one node beneath it.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeCollection;

public class ClusterNodesResource extends ClusterNodeResource {
	private static final long serialVersionUID = 1L;

	public static final String CLUSTER_NODES_PATH = "/cluster/nodes";

	public static final String COLLECTION_TYPE = ClusterNodeCollection.class.getSimpleName();

	public ClusterNodesResource() {
		super(ROOT, CLUSTER_NODES_PATH);
	}
	
	public ClusterNodesResource(String id) {
		super(ROOT, CLUSTER_NODES_PATH, id);
	}
	
	/**
	 * The collection's self value comes from getUrlPrefix rather than getUrl, unlike a single
	 * node.
	 */
	public ClusterNodeCollection createCollection() {
		ClusterNodeCollection collection = new ClusterNodeCollection();
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(COLLECTION_TYPE);
		return collection;
	}

}
