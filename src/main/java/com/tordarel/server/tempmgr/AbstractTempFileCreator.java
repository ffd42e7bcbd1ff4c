/*
 * Creates a file or directory inside a given directory in one of two modes, chosen by the lock
 * flag. With the flag set, the exact name built from prefix and suffix is used under a
 * per-directory lock, and creation fails if that name already exists. Without it, NIO's temp
 * methods pick a unique name and no lock is taken.
 */
package com.tordarel.server.tempmgr;

import com.tordarel.commons.utils.TokenLock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Abstract superclass of temp file creators - it performs the actual creation steps for files and directories.
 *
 */
public abstract class AbstractTempFileCreator implements TempFileAllocator {
	/*
	 * Lock on directories, held while an explicitly named file or directory
	 * is created in them.
	 */
	protected TokenLock<File> dirLock = new TokenLock<File>();

	protected File createTempDir(boolean lock, String prefix, File dir) throws IOException {
		File ret = null;
		try {
			if (lock) {
				dirLock.lock(dir);
			}
			Path dirPath = dir.toPath();
			if (lock) {
				// Files.createDirectory throws FileAlreadyExistsException when the name is taken,
				// so each fixed name can be created only once.
				ret = Files.createDirectory(dirPath.resolve(prefix)).toFile();
			} else {
				ret = Files.createTempDirectory(dirPath, prefix).toFile();
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting on directory lock: " + dir);
		} finally {
			if (lock) {
				dirLock.unlock(dir);
			}
		}
		return ret;
	}

	protected File createTempFile(boolean lock, String prefix, String suffix, File dir) throws IOException {
		File ret = null;
		try {
			if (lock) {
				dirLock.lock(dir);
			}
			Path dirPath = dir.toPath();
			if (lock) {
				ret = Files.createFile(dirPath.resolve(concatNames(prefix, suffix))).toFile();
			} else {
				ret = Files.createTempFile(dirPath, prefix, suffix).toFile();
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while waiting on directory lock: " + dir);
		} finally {
			if (lock) {
				dirLock.unlock(dir);
			}
		}
		return ret;
	}
	
	/**
	 * Joins the parts and skips a null one: "out" and ".csv" give "out.csv", and "out" with null
	 * gives "out"; if both are null it throws.
	 */
	protected String concatNames(String prefix, String suffix) {
		if (prefix != null) {
			return suffix == null ? prefix : prefix + suffix;
		} else if (suffix != null) {
			return suffix;
		}
		throw new NullPointerException();
	}

}
