/*
 * Stand-in for the shared commons library's IgnoredFiles: wildcard patterns ('*', '?') of files
 * left out of directory scans, matched against a file's name and its relative path.
 */
package com.tordarel.commons.dirscanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class IgnoredFiles implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> patterns = new ArrayList<>();

	public IgnoredFiles() {
	}

	public IgnoredFiles(Collection<String> patterns) {
		if (patterns != null) {
			for (String p : patterns) {
				addIgnored(p);
			}
		}
	}

	public void addIgnored(String glob) {
		if (glob != null && !glob.trim().isEmpty() && !patterns.contains(glob.trim())) {
			patterns.add(glob.trim());
		}
	}

	public List<String> getPatterns() {
		return Collections.unmodifiableList(patterns);
	}

	/**
	 * @param relativePath '/' separated path relative to the scanned root
	 */
	public boolean isIgnored(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
		String name = FilenameUtils.getName(path);
		for (String p : patterns) {
			String pattern = p.startsWith("/") ? p.substring(1) : p;
			if (FilenameUtils.wildcardMatch(name, pattern, IOCase.SYSTEM)
					|| FilenameUtils.wildcardMatch(path, pattern, IOCase.SYSTEM)) {
				return true;
			}
		}
		return false;
	}
}
