/*
 * Validates a library repository before it is stored, and both checks always add their errors to
 * one Response. checkLocation requires a remote repository to have something in its URL beyond the
 * scheme prefix, and a local one to have an observed file path. checkUniqueness rejects the
 * repository when its URL, path, username and tenant all match another stored repository. The
 * stored repositories come from the persistence service injected through the setter.
 */
package com.tordarel.server.library;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class LibraryRepositoryValidator {
	
	public static final String MSG_LIBRARY_REPOSITORY_URL_EMPTY = "MSG_LIBRARY_REPOSITORY_URL_EMPTY";
	public static final String MSG_LIBRARY_REPOSITORY_PATH_EMPTY = "MSG_LIBRARY_REPOSITORY_PATH_EMPTY";
	public static final String MSG_LIBRARY_REPOSITORY_IS_NOT_UNIQUE = "MSG_LIBRARY_REPOSITORY_IS_NOT_UNIQUE";

	private PersistenceService persistenceService;

	public LibraryRepositoryValidator() {
	}

	public Response<LibraryRepository> validateLibraryRepository(LibraryRepository libraryRepository) {
		Response<LibraryRepository> response = new Response<>();
		
		checkLocation(libraryRepository, response);
		checkUniqueness(libraryRepository, response);
		
		return response;
	}
	
	private void checkLocation(LibraryRepository existingLibraryRepository, Response<LibraryRepository> response) {
		if (existingLibraryRepository.getRemote()) {
			if (UnicodeBlanks.isBlank(nullToEmpty(existingLibraryRepository.getRemoteUrl()).replaceFirst("(ftp|sftp|s3|az-blob|smb|smb2)?(://)", ""))) {
				response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_REPOSITORY_URL_EMPTY));
			}
		} else {
			if (UnicodeBlanks.isBlank(existingLibraryRepository.getObservedFilePath())) {
				response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_REPOSITORY_PATH_EMPTY));
			}
		}
	}

	private void checkUniqueness(LibraryRepository libraryRepository, Response<LibraryRepository> response) {
		List<LibraryRepository> allLibraryRepositories = persistenceService.getLibraryRepositories();
	
		// Stops at the first match, so the message is added at most once.
		for (LibraryRepository existingLibraryRepository : allLibraryRepositories) {
			if (isDuplicate(existingLibraryRepository, libraryRepository)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_REPOSITORY_IS_NOT_UNIQUE));
				break;
			}
		}
	}

	private String nullToEmpty(String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	private boolean isDuplicate(LibraryRepository existingLibraryRepository, LibraryRepository newLibraryRepository) {
		// existing library repository has to be different entity than the library repository being tested for duplication
		if (Objects.equals(existingLibraryRepository.getLongId(), newLibraryRepository.getLongId())) {
			return false;
		}

		// The URL is compared as entered, scheme included, with null treated as "".
		if (!Objects.equals(nullToEmpty(newLibraryRepository.getRemoteUrl()), nullToEmpty(existingLibraryRepository.getRemoteUrl()))) {
			return false;
		}

		if (!Objects.equals(nullToEmpty(newLibraryRepository.getObservedFilePath()), nullToEmpty(existingLibraryRepository.getObservedFilePath()))) {
			return false;
		}

		if (!Objects.equals(nullToEmpty(newLibraryRepository.getUsername()), nullToEmpty(existingLibraryRepository.getUsername()))) {
			return false;
		}

		if (!Objects.equals(nullToEmpty(newLibraryRepository.getTenantId()), nullToEmpty(existingLibraryRepository.getTenantId()))) {
			return false;
		}

		// all values are same
		return true;
	}

	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
}
