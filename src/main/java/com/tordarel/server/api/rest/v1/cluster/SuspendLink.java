/*
 * Reference to a node's suspend action, passing /suspend as the relative path under its parent
 * cluster node resource.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.api.common.rest.ResourceReference;

public class SuspendLink extends ResourceReference {
    private static final long serialVersionUID = 1L;

	public static final String SUSPEND_PATH = "/suspend";
			
	public SuspendLink(ClusterNodeResource parent) {
		super(parent, SUSPEND_PATH);
	}

}
