/*
 * Reference to a node's resume action, passing /resume as the relative path under its parent
 * cluster node resource.
 */
package com.tordarel.server.api.rest.v1.cluster;

import com.tordarel.server.api.common.rest.ResourceReference;

public class ResumeLink extends ResourceReference {
    private static final long serialVersionUID = 1L;

	public static final String RESUME_PATH = "/resume";
			
	public ResumeLink(ClusterNodeResource parent) {
		super(parent, RESUME_PATH);
	}

}
