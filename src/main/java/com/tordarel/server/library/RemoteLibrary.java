package com.tordarel.server.library;

import org.jetel.component.fileoperation.Info;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A library offered by a remote library repository. The repository's index names it with the
 * path of its archive; the archive's file info is attached once found, and the documentation is
 * read from the archive only when first shown.
 */
public class RemoteLibrary extends Library {

	private static final long serialVersionUID = 1L;

	private String path;
	/**
	 * Transient and ignored by JSON, so the file info is lost by both kinds of serialisation and
	 * has to be attached again.
	 */
	private transient Info info;
	/**
	 * Kept by Java serialisation but not sent as JSON.
	 */
	private boolean documentationLoaded = false;

	public RemoteLibrary() {
	}

	/** Path of the library archive in the repository, as the repository index gives it. */
	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@JsonIgnore
	public Info getInfo() {
		return this.info;
	}

	@JsonIgnore
	public void setInfo(Info info) {
		this.info = info;
	}

	@JsonIgnore
	public boolean isDocumentationLoaded() {
		return this.documentationLoaded;
	}

	@JsonIgnore
	public void setDocumentationLoaded(boolean documentationLoaded) {
		this.documentationLoaded = documentationLoaded;
	}
}
