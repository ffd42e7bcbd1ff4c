/*
 * Represents the REST location of sandboxes: either the "/sandboxes" collection under ROOT, or one
 * sandbox chosen by its code. It produces the generated models with the self, type and link fields
 * set. SandboxService creates one per sandbox and fills in the data fields. SandboxSuspendLink,
 * SandboxResumeLink and SandboxZipLink are each parented on an instance of it.
 */
package com.tordarel.server.api.rest.v1.sandboxes;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.api.rest.generated.v1.model.Sandbox;
import com.tordarel.server.api.rest.generated.v1.model.SandboxCollection;
import com.tordarel.server.api.rest.generated.v1.model.SandboxLinks;
import com.tordarel.server.api.rest.generated.v1.model.SandboxReference;

public class SandboxResource extends ResourceReference implements ReferenceProvider {

	private static final long serialVersionUID = 1L;

	public static final String SANDBOXES_PATH = "/sandboxes";

	/**
	 * The same type value, Sandbox, is written for full sandboxes and for references.
	 */
	public static final String SANDBOX_TYPE = Sandbox.class.getSimpleName();

	public static final String SANDBOX_COLLECTION_TYPE = SandboxCollection.class.getSimpleName();

	public SandboxResource() {
		super(ROOT, SANDBOXES_PATH);
	}

	public SandboxResource(String sandboxCode) {
		super(ROOT, SANDBOXES_PATH, sandboxCode);
	}

	/**
	 * Full sandbox models get suspend, resume and zip action URLs, each built as a child of this
	 * resource; references carry only self and type.
	 */
	public Sandbox createSandbox() {
		Sandbox result = new Sandbox();
		result.setAtSelf(getUrl());
		result.setAtType(SANDBOX_TYPE);
		SandboxLinks links = new SandboxLinks();
		links.setSuspend(new SandboxSuspendLink(this).getUrl());
		links.setResume(new SandboxResumeLink(this).getUrl());
		links.setZip(new SandboxZipLink(this).getUrl());
		result.setAtLinks(links);
		return result;
	}
	
	public SandboxReference createSandboxReference() {
		SandboxReference result = new SandboxReference();
		result.setAtSelf(getUrl());
		result.setAtType(SANDBOX_TYPE);
		return result;
	}

	public SandboxCollection createSandboxCollection() {
		SandboxCollection result = new SandboxCollection();
		// The collection's self link uses getUrlPrefix, while single sandboxes use getUrl.
		result.setAtSelf(getUrlPrefix());
		result.setAtType(SANDBOX_COLLECTION_TYPE);
		return result;
	}

	@Override
	public Reference getReference() {
		return createSandboxReference();
	}

}
