/*
 * Stand-in for the shared commons library's directory-scanner FileInfo: one file or directory of
 * an index, with its path relative to the scanned root ("/dir/name", '/' separated).
 */
package com.tordarel.commons.dirscanner;

import java.io.Serializable;
import java.util.Objects;

public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;
	private final String name;
	private final boolean directory;
	private final long lastModified;
	private final long size;

	public FileInfo(String path, String name, boolean directory, long lastModified, long size) {
		this.path = path;
		this.name = name;
		this.directory = directory;
		this.lastModified = lastModified;
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}

	/** Same kind, and for files the same size and modification time. */
	public boolean sameContentAs(FileInfo other) {
		if (other == null || directory != other.directory) {
			return false;
		}
		return directory || (size == other.size && lastModified == other.lastModified);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileInfo)) {
			return false;
		}
		FileInfo o = (FileInfo) obj;
		return Objects.equals(path, o.path) && sameContentAs(o);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return path + (directory ? "/" : " (" + size + " B, " + lastModified + ")");
	}
}
