package com.tordarel.server.tempmgr;

import java.io.File;

import org.jetel.exception.TempFileCreationException;

/**
 * Chooses the temp space and creates a temp file or directory of a run in it.
 */
public interface TempFileAllocator {

	/**
	 * @param isDir true for a directory, false for a file
	 * @param isExplicit true to use prefix as the exact name, false to generate a unique name
	 * @param suffix file name suffix (files only)
	 * @param indexInGraph index used to spread the files over the temp spaces
	 * @param registry temp spaces and existing run directories
	 * @return the created file or directory
	 */
	File allocate(boolean isDir, boolean isExplicit, String prefix, String suffix, int indexInGraph, long runId,
			TempSpaceRegistry registry) throws TempFileCreationException;
}
