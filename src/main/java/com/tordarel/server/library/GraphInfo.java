/*
 * Library entry for a graph; the two-argument constructor sets its path and description.
 */
package com.tordarel.server.library;

public class GraphInfo extends AbstractLibraryInfo {

	private static final long serialVersionUID = 1L;
	
	public GraphInfo() {
		super();
	}
	
	public GraphInfo(String path, String description) {
		super();
		setPath(path);
		setDescription(description);
	}
	
}
