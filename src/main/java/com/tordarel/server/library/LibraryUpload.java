/*
 * Pairs a temporary uploaded file with the Library description read for it. libraryExists only
 * reports whether the temp file path is still set, not whether the file is on disk; after
 * resetTempFile it returns false. getSandbox returns null when no library info is set.
 */
package com.tordarel.server.library;

import com.tordarel.server.persistent.Sandbox;

import java.nio.file.Path;

public class LibraryUpload {

	private Path tempFile;
	private Library libraryInfo;
	
	public LibraryUpload(Path tempFile, Library libraryInfo) {
		this.tempFile = tempFile;
		this.libraryInfo = libraryInfo;
	}

	public Path getTempFile() {
		return tempFile;
	}
	
	public Library getLibraryInfo() {
		return this.libraryInfo;
	}

	public Sandbox getSandbox() {
		return this.libraryInfo == null ? null : this.libraryInfo.getSandbox();
	}

	public void setLibraryInfo(Library libraryInfo) {
		this.libraryInfo = libraryInfo;
	}

	public boolean libraryExists() {
		return tempFile != null;
	}

	public void resetTempFile() {
		tempFile = null;
	}
	
	@Override
	public String toString() {
		return "LibraryUpload{"
				+ "library: " + libraryInfo
				+ ", file: " + tempFile
				+ "}";
	}
}
