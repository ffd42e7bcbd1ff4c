/*
 * Reference to a node's worker restart action, passing /worker/restart as the relative path under
 * its parent cluster node resource.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.api.common.rest.ResourceReference;

public class RestartLink extends ResourceReference {
    private static final long serialVersionUID = 1L;

	public static final String RESTART_PATH = "/worker/restart";
			
	public RestartLink(ClusterNodeResource parent) {
		super(parent, RESTART_PATH);
	}

}
