package com.tordarel.server.tempmgr;

import com.tordarel.server.facade.api.listing.RunRecordFilter;

import java.io.File;
import java.util.Set;

import org.jetel.exception.TempFileCreationException;

/**
 * Creates temporary files and directories of job runs in the temp spaces of this node, and
 * cleans or archives them afterwards. Bean "tempFileManager".
 */
public interface TempFileManager {

	/**
	 * Scans the temp spaces for run directories left from earlier runs; must be called once the
	 * temp spaces are initialized.
	 */
	void initialize();

	/**
	 * @param indexInGraph index of the component or job asking for the file, used to spread files
	 *        over temp spaces
	 * @return a new empty file in the run's temp directory
	 */
	File newTempFile(String prefix, String suffix, int indexInGraph, long runId) throws TempFileCreationException;

	/**
	 * @return a new empty directory with a generated name in the run's temp directory
	 */
	File newTempDir(String prefix, int indexInGraph, long runId) throws TempFileCreationException;

	/**
	 * @return a new directory named exactly by prefix in the run's temp directory
	 */
	File newDir(String prefix, int indexInGraph, long runId) throws TempFileCreationException;

	/**
	 * @return the temp file of the run with the given name, or null
	 */
	File findFile(String name, long runId);

	/**
	 * Deletes temp files of runs that are no longer running.
	 */
	void sanitizationCleanup();

	/**
	 * Deletes temp files of the run once it has finished.
	 */
	void afterExecutionCleanup(long runId);

	/**
	 * @return ids of the runs whose temp files were deleted
	 */
	Set<Long> cleanTempFiles(RunRecordFilter filter);

	/**
	 * Archives the temp files of the matching runs into path and deletes them.
	 *
	 * @return ids of the archived runs
	 */
	Set<Long> archiveTempFiles(RunRecordFilter filter, String path);
}
