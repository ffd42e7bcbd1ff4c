/*
 * Reference to a sandbox's suspend action: the given SandboxResource plus the "/suspend" segment,
 * whose URL fills the suspend link of a sandbox.
 */
package com.tordarel.server.api.rest.v1.sandboxes;

import com.tordarel.server.api.common.rest.ResourceReference;

public class SandboxSuspendLink extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String SUSPEND_PATH = "/suspend";

	public SandboxSuspendLink(SandboxResource sandboxResource) {
		super(sandboxResource, SUSPEND_PATH);
	}

}
