/*
 * Stand-in for the shared commons library's DirScanner: indexes a directory tree and compares two
 * indexes (client side against server side).
 */
package com.tordarel.commons.dirscanner;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class DirScanner {

	private static final DirScanner DEFAULT = new DirScanner();

	public static DirScanner getDefault() {
		return DEFAULT;
	}

	/**
	 * Indexes every file and directory under rootPath that the filter accepts; paths are "/a/b".
	 */
	public DirectoryIndex createCurrentIndex(String rootPath, ProjectFilesFilter filter) throws IOException {
		File root = new File(rootPath);
		if (!root.isDirectory()) {
			throw new IOException("Not a directory: " + rootPath);
		}
		DirectoryIndex index = new DirectoryIndex();
		scan(root, "", filter, index);
		return index;
	}

	private void scan(File dir, String relativeDir, ProjectFilesFilter filter, DirectoryIndex index) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Cannot list directory " + dir);
		}
		for (File child : children) {
			String path = relativeDir + "/" + child.getName();
			if (filter != null && !filter.accept(path)) {
				continue;
			}
			boolean directory = child.isDirectory();
			index.addFile(new FileInfo(path, child.getName(), directory, child.lastModified(), directory ? 0 : child.length()));
			if (directory) {
				scan(child, path, filter, index);
			}
		}
	}

	/**
	 * @return the differing paths in order, each with the client and server versions (null where
	 *         missing); files differ by size or modification time, and a file differs from a
	 *         directory of the same path
	 */
	public Map<String, FileDifference> compare(DirectoryIndex clientIndex, DirectoryIndex serverIndex) {
		Map<String, FileDifference> result = new TreeMap<>();
		TreeSet<String> paths = new TreeSet<>(clientIndex.getFiles().keySet());
		paths.addAll(serverIndex.getFiles().keySet());
		for (String path : paths) {
			FileInfo client = clientIndex.getFile(path);
			FileInfo server = serverIndex.getFile(path);
			if (client == null || server == null || !client.sameContentAs(server)) {
				result.put(path, new FileDifference(client, server));
			}
		}
		return result;
	}
}
