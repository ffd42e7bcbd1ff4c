/*
 * Reference to a sandbox's zip content: the given SandboxResource plus the "/zip" segment, whose
 * URL fills the zip link of a sandbox.
 */
package com.tordarel.server.api.rest.v1.sandboxes;

import com.tordarel.server.api.common.rest.ResourceReference;

public class SandboxZipLink extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String ZIP_PATH = "/zip";

	public SandboxZipLink(SandboxResource sandboxResource) {
		super(sandboxResource, ZIP_PATH);
	}

}
