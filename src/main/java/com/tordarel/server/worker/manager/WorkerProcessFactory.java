package com.tordarel.server.worker.manager;

import com.tordarel.server.worker.WorkerCommand;
import com.tordarel.server.worker.WorkerConfiguration;
import com.tordarel.server.worker.errors.WorkerCommandException;
import com.tordarel.server.worker.errors.WorkerProcessException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Creates the worker processes: builds the worker command line with {@link WorkerCommand} and
 * prepares the lock file shared with the worker. The process is launched later by
 * {@link WorkerProcess2#start2()}.
 */
public class WorkerProcessFactory {

	private static final Logger log = Logger.getLogger(WorkerProcessFactory.class);

	private static final String LOCK_FILE_SUFFIX = ".lock";

	private WorkerCommand workerCommand;

	/** executor draining the output streams of the processes */
	private ExecutorService executor;

	/**
	 * Creates a new (not yet started) worker process for the given configuration. The sequence ID
	 * of the new process is stored into the configuration and passed to the worker, which reports
	 * it in its heartbeats.
	 * 
	 * @param workerName name of the worker, used in logs and for the lock file
	 * @param params configuration of the worker process
	 * @throws WorkerCommandException when the command line cannot be built
	 */
	public WorkerProcess2 create(final String workerName, final WorkerConfiguration params) throws WorkerCommandException {
		// Created first because its getPid value is the sequence ID stored into params and built
		// into the command line.
		final WorkerProcess process = new WorkerProcess(workerName, executor);
		final long processSeqId = process.getPid();
		// params keeps this sequence ID even when building the command line fails below.
		params.setProcessSeqId(processSeqId);

		final File lockFile = getLockFile(workerName);
		final List<String> commandLine;
		try {
			// Runtime failures from either call are wrapped, so callers see only
			// WorkerCommandException.
			workerCommand.cleanUpGcLogs(params);
			commandLine = workerCommand.buildWorkerCommand(params, lockFile, processSeqId);
		} catch (RuntimeException e) {
			throw new WorkerCommandException("Could not create command line of worker " + workerName, e);
		}
		// A null or empty command line is rejected here rather than left to fail at launch.
		if (commandLine == null || commandLine.isEmpty()) {
			throw new WorkerCommandException("Empty command line of worker " + workerName);
		}
		process.setCommandLine(commandLine);
		process.setLockFile(lockFile);
		// Not started yet; start2 launches it.
		return process;
	}

	/**
	 * Writes the encrypted SSL passwords ("key=value" lines) into the password file passed to the
	 * worker. Where the file system supports it, the file is readable by its owner only.
	 * 
	 * @throws WorkerProcessException when the file cannot be written
	 */
	public void writePasswordFile(final WorkerConfiguration.SslPasswordConfig sslSettings) throws WorkerProcessException {
		final Path passwordFile = sslSettings.getPasswordFile();
		// Without a configured password file nothing is written and no error is raised.
		if (passwordFile == null) {
			return;
		}
		try {
			final Path parent = passwordFile.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Creates the file or overwrites an existing one, one line per entry.
			Files.write(passwordFile, sslSettings.getEncryptedPasswords(), StandardCharsets.UTF_8);
			try {
				// On file systems without POSIX permissions this throws
				// UnsupportedOperationException, and the file keeps its default permissions; that
				// is only logged.
				Files.setPosixFilePermissions(passwordFile, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
			} catch (UnsupportedOperationException e) {
				log.debug("Cannot restrict permissions of " + passwordFile + " on this file system");
			}
		} catch (IOException e) {
			// Failures creating the directory, writing the file or changing permissions all end
			// here.
			throw new WorkerProcessException("Could not write worker password file " + passwordFile.toAbsolutePath(), e);
		}
	}

	/**
	 * @return lock file of the worker with the given name, in the worker directory (or the temp
	 *         directory when the worker directory is not known)
	 */
	private File getLockFile(final String workerName) {
		File directory = workerCommand.getWorkerDirectory();
		if (directory == null) {
			// Used when the worker directory is not known.
			directory = new File(System.getProperty("java.io.tmpdir"));
		}
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore, so "worker 1/a" gives "worker_1_a.lock". Names differing only in such
		// characters share one lock file.
		final String safeName = workerName.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, safeName + LOCK_FILE_SUFFIX);
	}

	@Resource
	public void setWorkerCommand(final WorkerCommand workerCommand) {
		this.workerCommand = workerCommand;
	}

	public void setExecutor(final ExecutorService executor) {
		this.executor = executor;
	}
}
