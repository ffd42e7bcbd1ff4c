/*
 * Stand-in for the shared commons library's FileInfoUtils: facts about files read from their names.
 */
package com.tordarel.commons.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public final class FileInfoUtils {

	private static final Set<String> COMPRESSED = new HashSet<>(Arrays.asList("zip", "gz", "tgz", "bz2", "tbz2",
			"xz", "txz", "7z", "rar", "jar", "war", "ear", "z", "lz4", "zst", "lzma", "cab"));

	private FileInfoUtils() {
	}

	/** @return true for a name with the extension of a compressed file or archive */
	public static boolean isCompressed(String fileName) {
		if (fileName == null) {
			return false;
		}
		return COMPRESSED.contains(FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT));
	}
}
