package com.tordarel.server.worker.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.log4j.Logger;

/**
 * Exclusive lock on the lock file shared by the server and its worker process. The server holds
 * the lock while the worker runs; a process holding the lock can be detected by others trying to
 * lock the same file.
 */
public class WorkerLock {

	private static final Logger log = Logger.getLogger(WorkerLock.class);

	private final File lockFile;

	private RandomAccessFile file;

	private FileChannel channel;

	private FileLock lock;

	public WorkerLock(File lockFile) {
		if (lockFile == null) {
			throw new NullPointerException("lockFile");
		}
		this.lockFile = lockFile;
	}

	/**
	 * Acquires the lock, waiting until no other process holds it.
	 * 
	 * @throws IOException when the file cannot be opened or locked
	 */
	public synchronized void lock() throws IOException {
		// Calling lock again while the lock is held returns at once. A lock that is no longer
		// valid is acquired anew.
		if (lock != null && lock.isValid()) {
			return;
		}
		// Mode "rw" creates the lock file when it does not exist.
		file = new RandomAccessFile(lockFile, "rw");
		channel = file.getChannel();
		try {
			// Waits until no other process holds the file. File locks belong to the whole JVM, so
			// a second WorkerLock on the same file in this JVM gets OverlappingFileLockException
			// instead of waiting.
			lock = channel.lock();
		} catch (IOException | OverlappingFileLockException e) {
			// The file is closed before rethrowing, so a failed attempt leaves no open handle and
			// a later call can start afresh.
			closeQuietly();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException("Lock file " + lockFile.getAbsolutePath() + " is already locked in this JVM", e);
		}
	}

	/**
	 * Acquires the lock only when it is free.
	 * 
	 * @return {@code true} when the lock has been acquired
	 */
	public synchronized boolean tryLock() throws IOException {
		if (lock != null && lock.isValid()) {
			return true;
		}
		file = new RandomAccessFile(lockFile, "rw");
		channel = file.getChannel();
		try {
			// tryLock returns null when another process holds the lock. An overlapping lock in
			// this JVM is treated the same way.
			lock = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			closeQuietly();
			return false;
		}
		return true;
	}

	/**
	 * Releases the lock if held; failures are only logged.
	 * 
	 * @return {@code true} when the lock was held and has been released
	 */
	public synchronized boolean tryUnlock() {
		boolean released = false;
		try {
			if (lock != null && lock.isValid()) {
				lock.release();
				released = true;
			}
		} catch (IOException e) {
			log.warn("Could not release lock " + lockFile.getAbsolutePath(), e);
		} finally {
			// The fields are cleared even when release fails, and closing the channel also
			// releases a lock still held on it.
			lock = null;
			closeQuietly();
		}
		return released;
	}

	public synchronized boolean isLocked() {
		return lock != null && lock.isValid();
	}

	/**
	 * This method is not synchronized because lockFile is final.
	 */
	public File getLockFile() {
		return lockFile;
	}

	private void closeQuietly() {
		try {
			if (channel != null) {
				channel.close();
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			log.debug("Could not close lock file " + lockFile.getAbsolutePath(), e);
		} finally {
			// The fields are cleared even when close fails, so the next lock or tryLock always
			// opens a new file.
			channel = null;
			file = null;
		}
	}
}
