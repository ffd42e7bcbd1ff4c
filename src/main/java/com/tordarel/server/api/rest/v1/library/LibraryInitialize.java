/*
 * Reference to one library's initialize action, nested under the library's reference; the id
 * constructor builds that Libraries parent itself.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

public class LibraryInitialize extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String initializePath = "/initialize";
	
	protected LibraryInitialize(String libaryId) {
		this(new Libraries(libaryId));
	}
	
	protected LibraryInitialize(Libraries librariesRef) {
		super(librariesRef, initializePath);
	}
	
}
