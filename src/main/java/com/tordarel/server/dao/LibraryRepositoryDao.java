package com.tordarel.server.dao;

import com.tordarel.server.persistent.LibraryRepository;

/**
 * DAO of library repositories (locations libraries are installed from).
 */
public class LibraryRepositoryDao extends AbstractDao<LibraryRepository> {

	/**
	 * Deletes the repository with the id, if there is one.
	 */
	public void delete(long id) {
		// Reloaded because remove accepts only a managed entity. An unknown id is a no-op.
		LibraryRepository stored = getEntityManager().find(LibraryRepository.class, id);
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}
}
