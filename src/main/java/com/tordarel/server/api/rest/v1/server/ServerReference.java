/*
 * Reference to the server resource, placed at the server path directly under ROOT through the
 * cluster node reference constructor.
 */
package com.tordarel.server.api.rest.v1.server;

import com.tordarel.server.api.rest.v1.cluster.ClusterNodeResource;

/**
 * This reference refers TordaRel Server itself.
 *
 */
public class ServerReference extends ClusterNodeResource {
	private static final long serialVersionUID = 1L;
	
	public static final String SERVER_PATH = "/server";

	public ServerReference() {
		super(ROOT, SERVER_PATH);
	}
}
