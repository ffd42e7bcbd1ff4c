/*
 * Stand-in for the shared commons library's SandboxPathUtils: checks of paths relative to a
 * sandbox root.
 */
package com.tordarel.commons.sandbox;

import org.apache.commons.io.FilenameUtils;

public final class SandboxPathUtils {

	private SandboxPathUtils() {
	}

	/**
	 * @param relativePath path relative to the sandbox root ('/' or '\' separated; a leading
	 *        separator still means the root)
	 * @return true when the path leaves the sandbox, e.g. through ".."
	 */
	public static boolean isOutsideSandbox(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		String path = relativePath.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.isEmpty()) {
			return false;
		}
		if (FilenameUtils.getPrefixLength(path) != 0) { // drive letter, "~" and the like
			return true;
		}
		return FilenameUtils.normalize(path, true) == null;
	}
}
