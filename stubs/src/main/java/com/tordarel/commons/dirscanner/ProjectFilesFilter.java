/*
 * Stand-in for the shared commons library's ProjectFilesFilter: decides which files of a project
 * (sandbox) directory a scan takes in, from ignore patterns and an optional set of paths
 * (relative, '/' separated) that are the only ones taken in along with their subtrees.
 */
package com.tordarel.commons.dirscanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectFilesFilter {

	private final IgnoredFiles ignoredFiles;
	private final List<String> includedPaths;

	/**
	 * @param ignoredFiles patterns of ignored files, may be null
	 * @param includedPaths paths to take in, null for all
	 */
	public ProjectFilesFilter(IgnoredFiles ignoredFiles, Collection<String> includedPaths) {
		this.ignoredFiles = ignoredFiles != null ? ignoredFiles : new IgnoredFiles();
		this.includedPaths = includedPaths == null ? null : new ArrayList<>(includedPaths);
	}

	public boolean accept(String relativePath) {
		if (ignoredFiles.isIgnored(relativePath)) {
			return false;
		}
		if (includedPaths == null) {
			return true;
		}
		String path = strip(relativePath);
		for (String included : includedPaths) {
			String inc = strip(included);
			// ancestors of an included path are taken in too, so the scan can reach it
			if (path.equals(inc) || path.startsWith(inc + "/") || inc.startsWith(path + "/")) {
				return true;
			}
		}
		return false;
	}

	private static String strip(String p) {
		String s = p.replace('\\', '/');
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
