package com.tordarel.server.library;

/**
 * An item of a library's public interface (job, subgraph, health check ...) with a path and a
 * description.
 */
public abstract class AbstractLibraryInfo extends SimpleLibraryInfo {

	/**
	 * Adds only a description, which stays null until it is set, to SimpleLibraryInfo.
	 */
	private static final long serialVersionUID = 1L;

	private String description;

	protected AbstractLibraryInfo() {
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
