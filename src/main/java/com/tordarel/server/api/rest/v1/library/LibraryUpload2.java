/*
 * Hangs the upload action under the id-less collection reference, since no library exists yet.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * {@link ResourceReference} for uploading new libraries.
 */
public class LibraryUpload2 extends ResourceReference {

	private static final long serialVersionUID = 20240215L;
	
	public static final String uploadPath = "/upload";

	public LibraryUpload2() {
		// Works only because the protected Libraries constructor shares this package.
		this(new Libraries());
	}

	public LibraryUpload2(Libraries librariesRef) {
		super(librariesRef, uploadPath);
	}
}
