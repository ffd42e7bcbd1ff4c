/*
 * Metadata entry identified only by its path, set through the inherited setter.
 */
package com.tordarel.server.library;

public class MetadataInfo extends SimpleLibraryInfo {

	private static final long serialVersionUID = 1L;

	public MetadataInfo() {
	}

	public MetadataInfo(String path) {
		setPath(path);
	}

}
