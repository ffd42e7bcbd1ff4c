/*
 * Checks whether a library's name, version and library id can coexist with a list of libraries.
 * Problems are collected as error messages, each carrying a message key and the offending values,
 * in a Response. Both public entry points lead to checkAttributes: one reads the values from a
 * Library, the other builds the sandbox code from raw values with the same rule Library uses.
 * Blank values become empty strings first, so null and whitespace compare as equal.
 */
package com.tordarel.server.library;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.jetel.library.LibraryUtils;
import org.jetel.util.string.UnicodeBlanks;

public abstract class LibraryNameValidator {

	private static final String MSG_LIBRARY_NON_UNIQUE_LIBRARY_ID = "MSG_LIBRARY_NON_UNIQUE_LIBRARY_ID";
	private static final String MSG_LIBRARY_NON_UNIQUE_NAME = "MSG_LIBRARY_NON_UNIQUE_NAME";
	private static final String MSG_LIBRARY_INVALID_LIBRARY_ID = "MSG_LIBRARY_INVALID_LIBRARY_ID";
	private static final String MSG_LIBRARY_LIBRARY_ID_OVERFLOW = "MSG_LIBRARY_LIBRARY_ID_OVERFLOW";
	private static final String MSG_LIBRARY_NON_UNIQUE_SANDBOXCODE = "MSG_LIBRARY_NON_UNIQUE_SANDBOXCODE";

	public LibraryNameValidator() {
	}

	public static Response<Void> validateLibraryAttributes(Library library, List<Library> allLibraries) {
		return checkAttributes(library.getName(), library.getVersion(), library.getLibraryId(), library.getSandboxCode(), allLibraries);
	}

	public static Response<Void> validateLibraryAttributes(String newName, String newVersion, String newLibraryId, List<Library> allLibraries) {
		String newSandboxCode = Library.getSandboxCode(newName, newVersion, newLibraryId);
		return checkAttributes(newName, newVersion, newLibraryId, newSandboxCode, allLibraries);
	}

	/**
	 * Every check runs and adds its own message, so one call can report several errors at once.
	 */
	private static Response<Void> checkAttributes(String name, String version, String libraryId, String sandboxCode,
			List<Library> allLibraries) {
		Response<Void> result = new Response<>();

		name = blankToEmpty(name);
		version = blankToEmpty(version);
		libraryId = blankToEmpty(libraryId);
		sandboxCode = blankToEmpty(sandboxCode);

		if (UnicodeBlanks.isBlank(libraryId)) {
			// without a library id, the name and version have to be unique
			if (!checkNameVersionUnique(name, version, allLibraries)) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_NON_UNIQUE_NAME).addParams(new Serializable[] {name, version}));
			}
			if (!checkSandboxCodeUnique(name, version, libraryId, sandboxCode, allLibraries)) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_NON_UNIQUE_SANDBOXCODE).addParam(sandboxCode));
			}
		} else {
			// The 255-character limit on the sandbox code is only enforced when a library id is
			// given.
			if (sandboxCode.length() > 255) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_LIBRARY_ID_OVERFLOW).addParam(sandboxCode));
			}
			if (!LibraryUtils.isValidInput(libraryId)) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_INVALID_LIBRARY_ID).addParam(libraryId));
			}
			if (!checkLibraryIdUnique(name, version, libraryId, sandboxCode, allLibraries)) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_NON_UNIQUE_LIBRARY_ID).addParams(new Serializable[] {libraryId, version}));
			}
			if (!checkSandboxCodeUnique(name, version, libraryId, sandboxCode, allLibraries)) {
				result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_NON_UNIQUE_SANDBOXCODE).addParam(sandboxCode));
			}
		}

		return result;
	}

	/**
	 * Returns false when another library at the same version uses this id, either as its library
	 * id or, if it has none, as its name.
	 */
	private static boolean checkLibraryIdUnique(String name, String version, String libraryId, String sandboxCode, List<Library> allLibraries) {
		for (Library library : allLibraries) {
			String libSandboxCode = blankToEmpty(library.getSandboxCode());
			String libId = blankToEmpty(library.getLibraryId());
			String libVersion = blankToEmpty(library.getVersion());
			String libName = blankToEmpty(library.getName());

			// An entry that matches this library exactly is skipped, and the entries after it are
			// still checked.
			if (Objects.equals(libSandboxCode, sandboxCode)) {
				// the library being validated itself, not a library id conflict
				if (Objects.equals(name, libName) && Objects.equals(version, libVersion) && Objects.equals(libraryId, libId)) {
					continue;
				}
			}

			// Example: new id "crm" at version "1.0" clashes with an existing library named "crm",
			// version "1.0", that has no id.
			if (Objects.equals(libraryId, UnicodeBlanks.isBlank(libId) ? libName : libId) && Objects.equals(version, libVersion)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares the new name against existing libraries' ids, not their names, at the same version.
	 * A library without an id therefore conflicts with one whose id equals its name.
	 */
	private static boolean checkNameVersionUnique(String name, String version, List<Library> allLibraries) {
		for (Library sandboxLibrary : allLibraries) {
			String libVersion = blankToEmpty(sandboxLibrary.getVersion());
			String libId = blankToEmpty(sandboxLibrary.getLibraryId());

			if (Objects.equals(name, libId) && Objects.equals(version, libVersion)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Flags a library with the same sandbox code but a different name, version or id; one with
	 * identical attributes is taken to be the library itself. Example: name "a_b" with no version
	 * and name "a" with version "b" both give "a_b".
	 */
	private static boolean checkSandboxCodeUnique(String name, String version, String libraryId, String sandboxCode, List<Library> allLibraries) {
		for (Library sandboxLibrary : allLibraries) {
			String libName = blankToEmpty(sandboxLibrary.getName());
			String libVersion = blankToEmpty(sandboxLibrary.getVersion());
			String libId = blankToEmpty(sandboxLibrary.getLibraryId());

			if (Objects.equals(sandboxCode, sandboxLibrary.getSandboxCode()) && (!Objects.equals(name, libName) || !Objects.equals(version, libVersion)
					|| !Objects.equals(libraryId, libId))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Folds null and whitespace-only into "" so the Objects.equals comparisons treat them alike.
	 */
	private static String blankToEmpty(String str) {
		return UnicodeBlanks.isBlank(str) ? "" : str;
	}
}
