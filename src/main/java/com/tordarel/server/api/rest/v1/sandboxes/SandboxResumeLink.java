/*
 * Reference to a sandbox's resume action: the given SandboxResource plus the "/resume" segment,
 * whose URL fills the resume link of a sandbox.
 */
package com.tordarel.server.api.rest.v1.sandboxes;

import com.tordarel.server.api.common.rest.ResourceReference;

public class SandboxResumeLink extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String RESUME_PATH = "/resume";

	public SandboxResumeLink(SandboxResource sandboxResource) {
		super(sandboxResource, RESUME_PATH);
	}

}
