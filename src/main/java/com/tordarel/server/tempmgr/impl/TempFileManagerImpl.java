package com.tordarel.server.tempmgr.impl;

import com.tordarel.commons.utils.FileUtils;
import com.tordarel.commons.utils.TokenLock;
import com.tordarel.server.dao.DaoHelper;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.tempmgr.RunTempSpaceKey;
import com.tordarel.server.tempmgr.TempFileAllocator;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.tempmgr.TempSpaceChangesListener;
import com.tordarel.server.tempmgr.TempSpaceDirectories;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.tempmgr.TempSpaceRegistry;
import com.tordarel.server.tempmgr.TempSpaceUsageInfoProvider;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.oro.io.GlobFilenameFilter;
import org.jetel.exception.TempFileCreationException;

/**
 *
 * Manages temp file for all service components.
 *
 */
public final class TempFileManagerImpl implements TempFileManager, TempSpaceRegistry, TempSpaceChangesListener,
		TempSpaceUsageInfoProvider {

	/**
	 * The logger is keyed on the interface class, not on this implementation.
	 */
	private static final Logger LOG = Logger.getLogger(TempFileManager.class);

	public static final String BEAN_NAME = "tempFileManager";

	private TempSpaceManager tempSpaceManager;
	private PersistenceService persistenceService;
	private JobRegistry localExecutionManager;
	private TempFileAllocator tempFileAllocator;
	/**
	 * Concurrent map, because the allocator adds entries while the cleanup paths read and remove
	 * them.
	 */
	private final Map<RunTempSpaceKey, File> localTempDirs = new ConcurrentHashMap<RunTempSpaceKey, File>();

	/**
	 * Serializes cleanup and archive operations per run id, not per temp space.
	 */
	private final TokenLock<Long> runLocks = new TokenLock<Long>();

	// protected by synchronized
	private long lastSanitizationTime = 0;

	@Override
	public File newTempFile(String prefix, String suffix, int indexInGraph, long runId) throws TempFileCreationException {
		
		File tempFile = tempFileAllocator.allocate(false, false, prefix, suffix, indexInGraph, runId, this);

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Temp file %s created for execution #%s", tempFile, runId));
		}
		
		return tempFile;
	}

	@Override
	public File newTempDir(String prefix, int indexInGraph, long runId) throws TempFileCreationException {
		
		File tempDir = tempFileAllocator.allocate(true, false, prefix, null, indexInGraph, runId, this);

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Temp dir %s created for execution #%s", tempDir, runId));
		}
		return tempDir;
	}
	
	@Override
	public File newDir(String prefix, int indexInGraph, long runId) throws TempFileCreationException {
		
		File dir = tempFileAllocator.allocate(true, true, prefix, null, indexInGraph, runId, this);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Temp dir %s created for execution #%s", dir, runId));
		}
		
		return dir;
	}

	/**
	 * Returns the first found file with the given name. Searching through all
	 * existing temp spaces for a file with the given name in the temp directory for the run
	 * 
	 * @param name
	 * @param runId
	 * @return the file found or null
	 */
	@Override
	public File findFile(String name, long runId) {
		
		// Only directories registered in localTempDirs are searched. A run directory on disk that
		// is not in the map is not found.
		File ret;

		List<ServerTempSpace> tempSpaces = tempSpaceManager.localTempSpaces();

		/* we search through all temp spaces to find one such run id */
		for (ServerTempSpace tempSpace : tempSpaces) {
			RunTempSpaceKey key = new RunTempSpaceKey(runId, tempSpace);
			File runDir = localTempDirs.get(key);
			if (runDir != null) {
				ret = new File(runDir, name);
				if (ret.exists()) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * Scans temp space directory (all active local temp spaces) for run IDs and fills map
	 * that maps run ID - temp space combination to full path of corresponding
	 * local run temp directory. Further, it registers {@link TempFileManager} as a listener to various events in {@link TempSpaceManager}.
	 */
	@Override
	public void initialize() {

		Iterator<ServerTempSpace> tsIter = tempSpaceManager.activeLocalTempSpaces().iterator();

		while (tsIter.hasNext()) {

			ServerTempSpace tempSpace = tsIter.next();

			// takes only entries named like run IDs
			FilenameFilter onlyRunIds = new GlobFilenameFilter("[-0-9]*");
			File[] entries = TempSpaceDirectories.rootDir(tempSpace).listFiles(onlyRunIds);
			if (entries == null) {
				// No run id directories to index
				continue;
			}

			for (File entry : entries) { // for each entry/subdirectory

				// takes candidate run id
				try {
					long runId = Long.parseLong(entry.getName());

					RunTempSpaceKey key = new RunTempSpaceKey(runId, tempSpace);
					localTempDirs.put(key, entry);

				} catch (NumberFormatException ignore) {
					LOG.warn("Temp space directory contains invalid file: " + entry.getAbsolutePath());
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("local temp dirs (runId–>temp dir map): " + localTempDirs);
		}

		tempSpaceManager.setTempSpaceChangesListener(this);
		tempSpaceManager.setTempSpaceUsageInfoProvider(this);
	}

	/**
	 * One more mechanism how to clean temp files when they are not needed anymore.
	 * <p>
	 * It cleans up all files and dirs of runs that are neither running nor
	 * starting on this node and have no run record.
	 * <p>
	 * This method is synchronized and is skipped when the last cleanup ran less
	 * than 5 minutes ago.
	 */
	@Override
	public void sanitizationCleanup() {
		sanitizationCleanup(false);
	}

	/**
	 * @param force
	 *            TRUE if {@link TempFileManagerImpl#sanitizationCleanup()} call
	 *            should be force run even if last sanitization was done in
	 *            period of 5 minutes.
	 */
	public synchronized void sanitizationCleanup(boolean force) {

		// Unless forced, the call is skipped when the last run started less than 5 minutes ago.
		// The timestamp is set before the work, so even a run that fails starts the 5 minutes
		// again.
		if (!force && (lastSanitizationTime > (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)))) {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Cannot run sanitation cleanup now. Last run: " + new Date(lastSanitizationTime));
			}
			return;
		}

		lastSanitizationTime = System.currentTimeMillis();
		Set<Long> nonRunningIds = new HashSet<Long>();

		Set<Long> runningJobs = 
				localExecutionManager.getRunningJobsInfo().keySet();
		
		// run IDs of all local temp dirs
		// two or more temp spaces for one execution ID can occur
		Set<Long> runIdsInTempSpaces = new HashSet<Long>();
		for (RunTempSpaceKey key : localTempDirs.keySet()) {
			runIdsInTempSpaces.add(key.runId);
		}

		/*
		 * Execution IDs that do not correspond to any running job executed at
		 * this node.
		 */
		for (Long runId : runIdsInTempSpaces) {
			
			// Runs still starting are kept even though they are not yet in the running set.
			if (!(runningJobs.contains(runId) || localExecutionManager.isStartingJob(runId))) {
				nonRunningIds.add(runId);
			}
		}

		if (nonRunningIds.isEmpty()) {
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Performing sanitization cleanup, run IDs in tempspaces: " + nonRunningIds);
		}
		
		/*
		 * Drop IDs that have a run record; only IDs without any run record are
		 * cleaned up.
		 */
		RunRecordFilter filter = new RunRecordFilter();
		// The ids are queried in partitions. Every id that has a run record is dropped, leaving
		// only orphaned temp dirs to delete.
		for (List<Long> partition : DaoHelper.splitParameterList(new ArrayList<Long>(nonRunningIds))) {
			filter.setRunIdList(partition);
			final List<Long> foundUnknownIds = persistenceService.findRunRecordIds(filter, null, -1, Integer.MAX_VALUE);
			nonRunningIds.removeAll(foundUnknownIds);

			if (LOG.isTraceEnabled()) { // print some debug info
				LOG.trace("TempFilesMng#sanitizationCleanup: "
						+ "search for unknown IDs; "	
						+ "filterSize: " + filter.getRunIdList().size() 
						+ " resultSize:" + foundUnknownIds.size()
						+ " " + foundUnknownIds);
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Run IDs to be cleaned up: " + nonRunningIds);
		}

		if (!nonRunningIds.isEmpty()) {
			// This recursive delete does not protect debug directories.
			RunCleanupTask task = new DeleteTask("sanitizationCleanup", true);
			
			for (Long runID : nonRunningIds) {
				cleanRun(runID, task);
			}

		}

	}

	/**
	 * Cleans up files and dirs that correspond to run specified by runId.
	 * <p>
	 * Non-empty protected debug directories are kept, together with the run
	 * directory containing them.
	 * 
	 */
	@Override
	public void afterExecutionCleanup(long runId) {

		// The protected variant keeps a non-empty clover-debug directory, and with it the run
		// directory and its map entry.
		RunCleanupTask task = new ProtectedDeleteTask("afterExecutionCleanup", true);
		
		cleanRun(runId, task);
	}

	/**
	 * The cleanup operation - deletes temp dirs of runs that are neither running
	 * nor starting on this node, were not modified for 5 minutes and match the
	 * filter.
	 */
	@Override
	public Set<Long> cleanTempFiles(RunRecordFilter filter) {
		// filter content is modified during this operation

		Collection<Long> cleanupRunIds = findStaleRunIds(TimeUnit.MINUTES.toMillis(5));

		if (cleanupRunIds.isEmpty()) {
			return Collections.emptySet();
		}
		
		Set<Long> ret = new HashSet<Long>();

		for (List<Long> partition : DaoHelper.splitParameterList(new ArrayList<Long>(cleanupRunIds))) {
			List<Long> foundToDeleteIds = null;
			// The caller's filter is overwritten with each partition of ids.
			filter.setRunIdList(partition);
			if (LOG.isTraceEnabled()) {
				LOG.trace("TempFilesMng#cleanTempFiles: Try to find dirs to delete: " + partition);
			}
			foundToDeleteIds = persistenceService.findRunRecordIds(filter, null, -1, Integer.MAX_VALUE);

			for (Long runId : foundToDeleteIds) {
				// Files of the run are deleted in all temp spaces.
				RunCleanupTask task = new DeleteTask("runDirectoriesCleanup", true);
				// cleanRun reports true when a run dir is registered in any active local space,
				// even if the delete inside failed.
				boolean done = cleanRun(runId, task);
				if (done) {
					ret.add(runId);
				}
			}
			// ids not matched by the filter are left alone
			List<Long> notCleanedId = new ArrayList<Long>(partition);
			notCleanedId.removeAll(foundToDeleteIds);

			for (Long runId : notCleanedId) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("TempFilesMng#cleanTempFiles: Add to protected " + runId);
				}
			}
		}

		// This call is not forced, so it may be skipped because of the 5 minute window.
		sanitizationCleanup();
		return ret;
	}

	/**
	 * The result is a set of run ids. A run with several temp spaces counts as stale if any one of
	 * its directories is old enough.
	 */
	private Set<Long> findStaleRunIds(long mlsTimeOldAtLeast) {
		
		Set<Long> runningRunIds = localExecutionManager.getRunningJobsInfo().keySet();
		Set<Long> staleRunIds = new HashSet<Long>();

		Set<Map.Entry<RunTempSpaceKey, File>> dirMapEntrySet = localTempDirs.entrySet();
		for (Iterator<Map.Entry<RunTempSpaceKey, File>> iter = dirMapEntrySet.iterator(); iter.hasNext();) {
			Map.Entry<RunTempSpaceKey, File> entry = iter.next();
			File tmpDir = entry.getValue();

			if (runningRunIds.contains(entry.getKey().runId)
					|| localExecutionManager.isStartingJob(entry.getKey().runId)) {
				continue;
			}
			if (tmpDir.lastModified() < (System.currentTimeMillis() - mlsTimeOldAtLeast)) {
				staleRunIds.add(entry.getKey().runId);
			}
		}

		return staleRunIds;
	}

	/**
	 * Archives files into compressed zip format that belong to runs specified
	 * by filter. Archived files are deleted.
	 *
	 * @param filter  the user specification of which runs files should be archived
	 * @param path  the path of the zip archive
	 * @return the IDs successfully archived
	 */
	@Override
	public Set<Long> archiveTempFiles(RunRecordFilter filter, String path) {

		File destZipFile = new File(path).getAbsoluteFile();
		
		// getParentFile is non-null here because the path was made absolute.
		if (!destZipFile.getParentFile().exists()) {
			destZipFile.getParentFile().mkdirs();
		}
		
		if (destZipFile.exists()) {
			throw new IllegalArgumentException("archive already exists " + destZipFile);
		}

		FileOutputStream fout = null;
		try {
			// Opening the stream creates the archive file, so it must be deleted on every path
			// that ends up archiving nothing.
			fout = new FileOutputStream(destZipFile);
		} catch (FileNotFoundException e1) {
			LOG.error("Could not create archive file", e1);
			return Collections.emptySet();
		}

		// get ID's to archive
		List<Long> ids = persistenceService.findRunRecordIds(filter, null, -1, Integer.MAX_VALUE);
		if (ids.isEmpty()) {
			IOUtils.closeQuietly(fout);
			destZipFile.delete();
			return Collections.emptySet();
		}
		
		Set<Long> ret = new HashSet<Long>();
		
		ZipOutputStream zipOutputStream = new ZipOutputStream(fout);
		ArchiveTask archiveTask = new ArchiveTask(zipOutputStream);
		DeleteTask deleteTask = new DeleteTask("archivation", true);
		
		// A run is deleted only after its archive step reported it handled. It is counted only if
		// the delete also reported handled.
		for (Long id : ids) {
			// Archive Temp dirs and files first
			boolean archiveDone = cleanRun(id, archiveTask);
			if (archiveDone) {
				boolean deleteDone = cleanRun(id, deleteTask);
				if (deleteDone) {
					ret.add(id);
				}
			}
		}
		
		// if we archived nothing ...
		if (zipOutputStream != null) {
			try {
				// A zip must have at least one entry to close cleanly, so a placeholder directory
				// entry is added. The archive is then deleted anyway.
				if (ret.size() == 0) {
					ZipUtils.addEmptyDir(zipOutputStream, "just-content");
				}
				zipOutputStream.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		
		if (ret.size() == 0) {
			destZipFile.delete();
		}

		// forced sanitization cleanup
		sanitizationCleanup(true);

		return ret;
	}

	/**
	 * @param runId
	 * @param task
	 * @return TRUE if executed at least for one temp space
	 */
	private boolean cleanRun(long runId, RunCleanupTask task) {
		boolean handled = false;

		// Only active local temp spaces are visited, so dirs in disabled spaces stay in the map
		// untouched.
		for (ServerTempSpace tempSpace : tempSpaceManager.activeLocalTempSpaces()) {
			RunTempSpaceKey key = new RunTempSpaceKey(runId, tempSpace);
			handled |= cleanRunKey(key, task);
		}

		return handled;
	}

	/**
	 * Looks up directory of run specified by <i>key</i> and performs some
	 * action on it according to <i>task</i>.
	 * 
	 * <p>
	 * Run the operation under run lock and update map of local temp files dirs.
	 * <p>
	 * Note: run lock ensures that only single operation is running on run
	 * directory.
	 * 
	 * @return FALSE if no run directory is registered for the key
	 */
	private boolean cleanRunKey(RunTempSpaceKey key, RunCleanupTask task) {
		if (key == null) {
			throw new IllegalArgumentException("param. key cannot be null");
		}

		final Long runId = key.runId;

		try {
			// The lock is taken inside try, so safeUnlock in finally must tolerate a lock that was
			// never acquired.
			runLocks.lock(runId);

			// registered run dir in the temp space
			File runDir = localTempDirs.get(key);

			if (runDir == null) {
				return false;
			}

			task.setRunDir(runDir);
			task.setTempSpace(key.tempSpace);

			boolean handled = false;

			if (!runDir.exists()) {
				/*
				 * Directory disappeared from the filesystem although it is in
				 * our map.
				 */
				LOG.warn(String.format("%s called for execution #%s that was recognized (it requested temp file in %s), "
						+ "but temp dir does not exists (weird)", task.getName(), key.runId, key.tempSpace));
				// A vanished directory counts as handled, so its stale map entry can be dropped.
				handled = true;

			} else if (!runDir.isDirectory()) {
				/*
				 * It is a normal file, not a directory. Looks suspicious, purge
				 * it..
				 */
				LOG.warn(String.format("%s called for execution #%s that was recognized (it requested temp file in %s), "
						+ "but temp dir is not a directory but a file (weird, but will be deleted anyway)",
						task.getName(), key.runId, key.tempSpace));

				// process the file
				task.process();
				handled = true;

			} else if (FileUtils.listFiles(runDir).isEmpty()) {
				// directory is empty => purge it

				task.process();
				handled = true;

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s deleted empty temp dir for execution #%s in %s", task.getName(), key.runId,
							key.tempSpace));
				}
			} else if (task.isRecursive()) {
				// recursively archive/delete directory
				int affectedCount = task.process();
				handled = true;

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(
							"%s called for execution #%s; "
							+ "%d temp files/directories processed (excluding run temp dir) in %s",
							task.getName(), key.runId, affectedCount - 1, key.tempSpace));
				}
			} else {
				// directory is not empty and the task is not recursive
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s called for execution #%s but directory in %s was not processed"
									+ " as it is not empty", task.getName(), key.runId, key.tempSpace));
				}
			}

			// NOTE: Do not remove the dir from localTempDirs map until the task is sure that deletion is complete.
			if (handled && task.isDeletionComplete()) {
				localTempDirs.remove(key);
			}

		} catch (Exception e) {
			LOG.error(String.format("%s failed for execution #%s in %s", task.getName(), key.runId, key.tempSpace), e);
			return false;
		} finally {
			runLocks.safeUnlock(runId);
		}
		// A registered key reports handled unless the task threw.
		return true;
	}

	@Override
	public Set<Long> getUsingGraphRunIds(ServerTempSpace tempSpace, boolean onlyRunning) {
		if (tempSpace == null) {
			throw new NullPointerException("TempSpace cannot be null");
		}
		final Set<Long> runningJobs = localExecutionManager
				.getRunningJobsUnmodifiable().keySet();
		final Set<Long> ret = new HashSet<Long>();
		
		for (RunTempSpaceKey key : localTempDirs.keySet()) {
			if (!tempSpace.equals(key.tempSpace)) {
				continue;
			}
			final Long runID = key.runId;
			
			// This checks the unmodifiable running-jobs view only. Starting jobs are not counted
			// as running here.
			if (onlyRunning && !runningJobs.contains(runID)){
				continue;
			}
			ret.add(runID);
		}
		return Collections.unmodifiableSet(ret);
	}

	/**
	 * Map of run ID - temp space combination to the local run temp directory,
	 * shared with the temp file allocator.
	 */
	@Override
	public Map<RunTempSpaceKey, File> localTempDirectories() {
		return localTempDirs;
	}

	/**
	 * Active temp spaces accessible from this node.
	 */
	@Override
	public List<ServerTempSpace> availableTempSpaces() {
		return tempSpaceManager.activeLocalTempSpaces();
	}

	@Override
	public void tempSpaceCreated(ServerTempSpace tempSpace) {
	}

	// forgets the run dirs registered for the deleted temp space
	@Override
	public void tempSpaceDeleted(ServerTempSpace tempSpace) {
		Iterator<RunTempSpaceKey> keys = localTempDirs.keySet().iterator();
		// Removing through the key-set iterator is allowed on ConcurrentHashMap while other
		// threads change the map.
		while (keys.hasNext()) {
			if (tempSpace.equals(keys.next().tempSpace)) {
				keys.remove();
			}
		}

	}

	@Override
	public void tempSpaceDisabled(ServerTempSpace tempSpace) {
	}

	@Override
	public void tempSpaceEnabled(ServerTempSpace tempSpace) {
	}

	/**
	 * Action performed on the temp directory of a run in one temp space.
	 * 
	 */
	private static abstract class RunCleanupTask {
		protected ServerTempSpace tempSpace;
		protected File runDir;

		public void setTempSpace(ServerTempSpace tempSpace) {
			this.tempSpace = tempSpace;
		}

		public void setRunDir(File runDir) {
			this.runDir = runDir;
		}

		/**
		 * Action to be execute on the ID.
		 * @return count of processed files
		 * @throws IOException
		 */
		public abstract int process() throws IOException;

		public abstract String getName();

		/**
		 * @return TRUE if task processes recursively whole dir
		 */
		public abstract boolean isRecursive();
		
		/**
		 * @return TRUE if the run dir may be removed from the map of local temp dirs
		 */
		public abstract boolean isDeletionComplete();
	}

	private static class ArchiveTask extends RunCleanupTask {
		private final ZipOutputStream zipStream;

		public ArchiveTask(ZipOutputStream zipStream) {
			this.zipStream = zipStream;
		}

		/**
		 * @return count of archived files
		 */
		@Override
		public int process() throws IOException {
			// recursively archive directory
			List<File> filesToArchive = Utils.listSubtree(runDir);

			// The run dir name plus the space id keeps the same run from different spaces apart in
			// one zip, for example "42-7".
			final String archivePrefix = this.runDir.getName() + "-" + tempSpace.getId();

			ZipUtils.addEmptyDir(zipStream, archivePrefix);

			for (File fileToArchive : filesToArchive) {
				if (fileToArchive.equals(runDir)) {
					// root directory has not to be archived
					continue;
				}

				String relativePath = relativePath(fileToArchive, runDir);
				final String entryName = archivePrefix + "/" + relativePath;
				if (fileToArchive.isDirectory()) {
					if (FileUtils.listFiles(fileToArchive).isEmpty()) {
						ZipUtils.addEmptyDir(zipStream, entryName);
					}
				} else {
					InputStreamHandler handler = InputStreamHandler.create(
							new FileInputStream(fileToArchive), fileToArchive.length(), fileToArchive.lastModified());
					ZipUtils.addZipEntry(zipStream, handler, entryName);
				}
			}
			// The subtree listing includes runDir itself, which is skipped, and one more is added
			// for the prefix directory.
			return filesToArchive.size() + 1;
		}

		private String relativePath(File fileToArchive, File runDir) {

			String rundDirPath = runDir.getAbsolutePath();
			String fileToArchivePath = fileToArchive.getAbsolutePath();

			// This is a plain string prefix test on absolute paths. A sibling such as "/t/42x"
			// also matches "/t/42".
			if (fileToArchivePath.startsWith(rundDirPath)) {

				String relativePath = fileToArchivePath.substring(rundDirPath.length());
				if (relativePath.startsWith(File.separator)) {
					relativePath = relativePath.substring(File.separator.length());
				}

				return relativePath;
			}
			throw new IllegalArgumentException(fileToArchive + " not in " + runDir);

		}

		@Override
		public String getName() {
			return "archivation";
		}

		@Override
		public boolean isRecursive() {
			return true;
		}

		@Override
		public boolean isDeletionComplete() {
			// archiving deletes nothing
			return false;
		}
	}

	private static class DeleteTask extends RunCleanupTask {

		protected final String taskName;
		protected final boolean recursive;

		public DeleteTask(String taskName, boolean recursive) {
			this.taskName = taskName;
			this.recursive = recursive;
		}

		@Override
		public int process() throws IOException {
			return deleteTree(runDir, recursive);
		}

		/**
		 * @param file 
		 * @param recursive TRUE if subtree should be deleted with this tree
		 * @return count of deleted files
		 * @throws IOException 
		 */
		protected int deleteTree(File file, boolean recursive) throws IOException {

			int counter = 0;
			// Children are deleted before their parent, because a non-empty directory cannot be
			// deleted. A failed delete is logged and not counted.
			if (file.isDirectory() && recursive) {
				for (File subFile : FileUtils.listFiles(file)) {
					counter += deleteTree(subFile, recursive);
				}
			}

			try {
				java.nio.file.Files.delete(file.toPath());
				counter++;
			} catch (Exception e) {
				LOG.warn("Could not delete file: " + file.getAbsolutePath(), e);
			}

			return counter;
		}

		@Override
		public boolean isRecursive() {
			return recursive;
		}

		@Override
		public String getName() {
			return taskName;
		}

		@Override
		public boolean isDeletionComplete() {
			// This is true only once the run directory is gone from disk.
			return !runDir.exists();
		}

	}

	private static class ProtectedDeleteTask extends DeleteTask {

		private final static List<String> PROTECTED_DIRS = Collections.unmodifiableList(Arrays
				.asList(new String[] { "clover-debug" }));
		private int protectedDirsCount;

		public ProtectedDeleteTask(String taskName, boolean recursive) {
			super(taskName, recursive);
		}

		@Override
		public int process() throws IOException {
			protectedDirsCount = 0;
			int counter = 0;
			List<File> subdirs = FileUtils.listFiles(runDir);
			// A non-recursive task does nothing to a non-empty run directory.
			if (!subdirs.isEmpty() && !recursive) {
				return 0;
			}

			for (File subdir : subdirs) {
				// A protected name only counts when it is a non-empty directory. An empty one or a
				// file of that name is deleted.
				if (PROTECTED_DIRS.contains(subdir.getName()) && subdir.isDirectory()
						&& !FileUtils.listFiles(subdir).isEmpty()) {
					protectedDirsCount++;
				} else {
					counter += deleteTree(subdir, recursive);
				}
			}

			// The run directory itself is kept whenever any protected directory survived.
			if (protectedDirsCount == 0) {
				counter += deleteTree(runDir, recursive);
			}
			return counter;
		}

		@Override
		public boolean isDeletionComplete() {
			return protectedDirsCount == 0 && !runDir.exists();
		}
	}

	@Resource
	public void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	public void setTempFileAllocator(TempFileAllocator tempFileAllocator) {
		this.tempFileAllocator = tempFileAllocator;
	}

}
