package com.tordarel.server.web.gui;

import com.tordarel.server.library.Library;

import java.io.Serializable;
import java.net.URI;

/**
 * How a library is installed: the library (as its archive describes it), where its archive is
 * downloaded from (for libraries of a repository) and what the user set for it: its id, label,
 * whether it is enabled and whether its health check runs.
 */
public class LibraryInstallOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Library library;
	private final URI uri;

	private String libraryId;
	private String label;
	private boolean enabled = true;
	private boolean healthCheckEnabled;

	/**
	 * Options of an uploaded library, starting with the id and label it declares.
	 */
	public LibraryInstallOptions(Library library) {
		this(library, null);
	}

	/**
	 * Options of a library of a repository, downloaded from the URI.
	 */
	public LibraryInstallOptions(Library library, URI uri) {
		this.library = library;
		this.uri = uri;
		if (library != null) {
			this.libraryId = library.getLibraryId();
			this.label = library.getLabel();
		}
	}

	public Library getLibrary() {
		return library;
	}

	public URI getUri() {
		return uri;
	}

	public String getName() {
		return library != null ? library.getName() : null;
	}

	public String getVersion() {
		return library != null ? library.getVersion() : null;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isHealthCheckEnabled() {
		return healthCheckEnabled;
	}

	public void setHealthCheckEnabled(boolean healthCheckEnabled) {
		this.healthCheckEnabled = healthCheckEnabled;
	}

}
