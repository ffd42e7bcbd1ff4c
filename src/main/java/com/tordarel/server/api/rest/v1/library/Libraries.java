/*
 * Builds REST references to library resources. The no-argument form stands for the collection and
 * the id form for one library. The factories stamp generated Library, LibraryCollection and
 * SandboxReference models with this reference's URL and a simple type name. getReference hands
 * ReferenceProvider callers the sandbox form.
 */
package com.tordarel.server.api.rest.v1.library;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Library;
import com.tordarel.server.api.rest.generated.v1.model.LibraryCollection;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.api.rest.generated.v1.model.SandboxReference;

public class Libraries extends ResourceReference implements ReferenceProvider {

	private static final long serialVersionUID = 1L;
	
	public static final String librariesPath = "/libraries";
	
	/**
	 * Type names come from the generated model class names, so renaming those classes changes the
	 * type values clients see.
	 */
	public static final String libraryType = Library.class.getSimpleName();
	public static final String libraryCollectionType = LibraryCollection.class.getSimpleName();
	
	protected Libraries() {
		super(ROOT, librariesPath);
	}
	
	public Libraries(String libaryId) {
		super(ROOT, librariesPath, libaryId);
	}
	
	public Library createLibrary() {
		Library library = new Library();
		library.setAtSelf(getUrl());
		library.setAtType(libraryType);
		return library;
	}
	
	public LibraryCollection createLibraryCollection() {
		LibraryCollection c = new LibraryCollection();
		// Uses getUrlPrefix, where the single-item factories use getUrl.
		c.setAtSelf(getUrlPrefix());
		c.setAtType(libraryCollectionType);
		return c;
	}
	
	public SandboxReference createSandboxReference() {
		SandboxReference ref = new SandboxReference();
		ref.setAtSelf(getUrl());
		// Carries the library type name, not a sandbox one.
		ref.setAtType(libraryType);
		return ref;
	}

	@Override
	public Reference getReference() {
		return createSandboxReference();
	}

}
