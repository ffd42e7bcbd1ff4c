/*
 * Reference to the run action, nested under a library's health-check reference rather than
 * directly under the library, so every constructor funnels through a LibraryHealthCheck parent.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

public class LibraryRun extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String runPath = "/run";
	
	protected LibraryRun(String libaryId) {
		this(new LibraryHealthCheck(libaryId));
	}
	
	protected LibraryRun(Libraries librariesRef) {
		this(new LibraryHealthCheck(librariesRef));
	}
	
	protected LibraryRun(LibraryHealthCheck healthCheckRef) {
		super(healthCheckRef, runPath);
	}
	
}
