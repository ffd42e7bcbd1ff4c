/*
 * Reference to one library's enable action, nested under its Libraries reference; both
 * constructors are protected, so creation stays within this package or subclasses.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

public class LibraryEnable extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String enablePath = "/enable";
	
	protected LibraryEnable(String libaryId) {
		this(new Libraries(libaryId));
	}
	
	protected LibraryEnable(Libraries librariesRef) {
		super(librariesRef, enablePath);
	}
	
}
