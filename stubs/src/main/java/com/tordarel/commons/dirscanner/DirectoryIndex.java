/*
 * Stand-in for the shared commons library's DirectoryIndex: the files of a directory tree keyed
 * by their relative path.
 */
package com.tordarel.commons.dirscanner;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class DirectoryIndex implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, FileInfo> files = new TreeMap<>();

	public Map<String, FileInfo> getFiles() {
		return files;
	}

	public void setFiles(Map<String, FileInfo> files) {
		this.files = files != null ? files : new TreeMap<>();
	}

	public void addFile(FileInfo fileInfo) {
		files.put(fileInfo.getPath(), fileInfo);
	}

	public FileInfo getFile(String path) {
		return files.get(path);
	}
}
