/*
 * Plugs library repository creation and update into the lifecycle. Before either step it runs
 * LibraryRepositoryValidator and returns that Response. After creation or update it returns the
 * repository wrapped in a Response, and after deletion an empty Response. The validator comes in
 * through the @Resource setter and must be set before any pre hook runs.
 */
package com.tordarel.server.library;

import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

/**
 * Lifecycle callbacks for library repositories; validates them before create and update.
 */
public class LibraryRepositoryLifecycleAware extends LifecycleAwareBase<LibraryRepository, LibraryRepository> {

	/**
	 * Null until injected; preCreate and preUpdate fail with NullPointerException without it.
	 */
	private LibraryRepositoryValidator libraryRepositoryValidator;
	
	/* Create */

	@Override
	public Response<LibraryRepository> preCreate(LibraryRepository parent) {
		return libraryRepositoryValidator.validateLibraryRepository(parent);
	}

	@Override
	public Response<LibraryRepository> created(LibraryRepository parent) {
		return new Response<>(parent);
	}

	/* Update */

	@Override
	public Response<LibraryRepository> preUpdate(LibraryRepository parent) {
		return libraryRepositoryValidator.validateLibraryRepository(parent);
	}

	@Override
	public Response<LibraryRepository> updated(LibraryRepository parent) {
		return new Response<>(parent);
	}

	/* Delete */

	@Override
	public Response<LibraryRepository> deleted(LibraryRepository parent) {
		return new Response<>();
	}
	

	@Resource
	public void setLibraryRepositoryValidator(LibraryRepositoryValidator libraryRepositoryValidator) {
		this.libraryRepositoryValidator = libraryRepositoryValidator;
	}
	
}
