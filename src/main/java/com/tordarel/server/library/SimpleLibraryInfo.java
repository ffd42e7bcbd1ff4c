package com.tordarel.server.library;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An item of a library's public interface named by its path in the library sandbox.
 */
public class SimpleLibraryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String path;

	public SimpleLibraryInfo() {
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * The file name of the item: the last segment of its path (either slash), or null without a
	 * path.
	 */
	@JsonIgnore
	public String getName() {
		if (this.path == null) {
			return null;
		}
		// Either separator counts, so "a/b\c.txt" gives "c.txt". With no separator idx is -1 and
		// the whole path is returned; a trailing separator gives an empty name.
		int idx = Math.max(this.path.lastIndexOf('/'), this.path.lastIndexOf('\\'));
		return this.path.substring(idx + 1);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.path + "]";
	}
}
