/*
 * Reference to one library's disable action, built as a child of that library's Libraries
 * reference; the id constructor creates that parent first.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

public class LibraryDisable extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String disablePath = "/disable";
	
	public LibraryDisable(String libaryId) {
		this(new Libraries(libaryId));
	}
	
	public LibraryDisable(Libraries librariesRef) {
		super(librariesRef, disablePath);
	}
	
}
