/*
 * Library entry for a jobflow; the two-argument constructor sets its path and description.
 */
package com.tordarel.server.library;

public class JobflowInfo extends AbstractLibraryInfo {

	private static final long serialVersionUID = 1L;
	
	public JobflowInfo() {
		super();
	}
	
	public JobflowInfo(String path, String description) {
		super();
		setPath(path);
		setDescription(description);
	}
}
