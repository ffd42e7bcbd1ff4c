package com.tordarel.server.worker.jvm;

import com.tordarel.commons.utils.FileUtils;
import com.tordarel.server.worker.WorkerConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Handles naming and maintenance of GC log files for a worker process.
 */
public class GcLogManager {
	private static final Logger log = Logger.getLogger(GcLogManager.class);
	
	public static final String GC_LOG_DIR_NAME = "gc";
		
	private File logDir;
	
	/**
	 * Configures the directory for GC log files and creates it.
	 * 
	 * @param logDir directory to put GC log files in
	 * @throws IOException when the log directory can't be created
	 */
	public void init(File logDir) throws IOException {
		this.logDir = logDir;
		// Creates missing parent directories too and does not fail if the directory already
		// exists.
		Files.createDirectories(logDir.toPath());
	}
	
	/**
	 * @param info worker info of GC logging worker process
	 * @return path to logging JVM's GC log file
	 */
	public File getLogFile(WorkerConfiguration info) {
		// %t is left in the name for the JVM or option builder to expand; IBM options replace it
		// with a date-time pattern.
		return new File(logDir, getFilePrefix(info) + "-gc-%t.log");
	}
	
	/**
	 * Deletes old GC log files of the given worker.
	 * 
	 * @param info worker whose GC log files will be deleted
	 * @param maxDeleteAge age from which the files should be deleted, in days
	 * @throws IOException when one of the files can't be accessed or deleted
	 */
	public void deleteObsoleteLogs(WorkerConfiguration info, int maxDeleteAge) throws IOException {
		String filePrefix = getFilePrefix(info);
		// Example: maxDeleteAge 7 sets the cutoff 604800000 ms before now.
		long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDeleteAge);
		List<File> oldFiles = FileUtils.listFilesLastModifiedBefore(logDir, cutoff);
		for (File file: oldFiles) {
			// Only files with this worker's prefix are deleted, so other workers' logs in the
			// shared directory stay. A prefix like workern1 also matches workern10.
			if (file.getName().startsWith(filePrefix)) {
				log.debug("Deleting obsolete GC log file: " + file.getName());
				Files.deleteIfExists(file.toPath());
			}
		}
	}
	
	private String getFilePrefix(WorkerConfiguration info) {
		// One worker runs per node, so the parent node names it: node "n1" gives "workern1".
		return "worker" + info.getParentNodeId();
	}
	
}
