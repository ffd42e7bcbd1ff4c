/*
 * Stand-in for the shared commons library's FileUtils: listing of directory children and quiet
 * deletion; hands on to commons-io.
 */
package com.tordarel.commons.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtils {

	private FileUtils() {
	}

	/** @return the children of the directory, empty for a missing or unreadable directory */
	public static List<File> listFiles(File dir) {
		return listFiles(dir, null);
	}

	/** @return the children accepted by the filter (all for null), empty for a missing directory */
	public static List<File> listFiles(File dir, FileFilter filter) {
		if (dir == null) {
			return new ArrayList<>();
		}
		File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
		return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
	}

	/** @return the children last modified before the time (ms since the epoch) */
	public static List<File> listFilesLastModifiedBefore(File dir, long time) {
		return listFiles(dir, f -> f.lastModified() < time);
	}

	public static boolean deleteQuietly(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
