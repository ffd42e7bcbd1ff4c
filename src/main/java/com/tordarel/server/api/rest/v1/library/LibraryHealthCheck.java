/*
 * Reference to one library's health-check action, a child of its Libraries reference, and the
 * parent that LibraryRun builds on.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

public class LibraryHealthCheck extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String healthCheckPath = "/health-check";
	
	protected LibraryHealthCheck(String libaryId) {
		this(new Libraries(libaryId));
	}
	
	protected LibraryHealthCheck(Libraries librariesRef) {
		super(librariesRef, healthCheckPath);
	}
	
}
