package com.tordarel.server.tempmgr.impl;

import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.tempmgr.AbstractTempFileCreator;
import com.tordarel.server.tempmgr.RunTempSpaceKey;
import com.tordarel.server.tempmgr.TempSpaceDirectories;
import com.tordarel.server.tempmgr.TempSpaceRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.jetel.exception.TempFileCreationException;

public class DefaultTempFileAllocator extends AbstractTempFileCreator {

	/**
	 * 50 MiB, that is 52,428,800 bytes.
	 */
	private static final long DEFAULT_MIN_FREE_SPACE = 50 * 1024 * 1024;

	private final long minFreeSpace;

	private Random random = new Random();

	public DefaultTempFileAllocator(long minFreeSpace) {
		this.minFreeSpace = minFreeSpace;
	}
	
	public DefaultTempFileAllocator() {
		this(DEFAULT_MIN_FREE_SPACE);
	}
	
	@Override
	public File allocate(boolean isDir, boolean isExplicit, String prefix, String suffix, int indexInGraph, long runId,
			TempSpaceRegistry registry) throws TempFileCreationException {
		
		/*
		 * Choose the temp space for the temp file to be created from list of
		 * active(!) temp spaces that are accessible from localhost. Then it
		 * creates temp file in temp space directory/[runId], when run
		 * directory in temp space does not exist it is created. A lock on the
		 * temp space directory ensures only one thread is creating the run
		 * directory.
		 */
		List<ServerTempSpace> provider = registry.availableTempSpaces();
		if (provider == null || provider.isEmpty()) {
			throw new TempFileCreationException("No available temp space.", TempFileCreationException.Reason.NO_TEMPSPACE_CONFIGURED, prefix, indexInGraph, runId);
		}
		
		int attempt = 0;
		// A negative index picks a random start. Math.abs of Integer.MIN_VALUE stays negative, and
		// the modulo step below handles that.
		int spaceIndex = indexInGraph < 0 ? Math.abs(random.nextInt()) : indexInGraph;
		ServerTempSpace tempSpace = null;
		Exception cause = null;
		File runDir;
		// Each available space is tried at most once, moving round-robin from the start index. Any
		// failure moves on to the next space.
		while (attempt < provider.size()) {
			// Adding the size before the modulo wraps the index into range. For example, with 3
			// spaces, an index of 4 becomes 1.
			spaceIndex = (spaceIndex + provider.size()) % provider.size();
			try {
				tempSpace = provider.get(spaceIndex);
				File tempSpaceRoot = TempSpaceDirectories.rootDir(tempSpace);
				Path tempSpaceRootPath = tempSpaceRoot.toPath();
				// A root that does not exist is created; a root that exists but is not writable
				// fails this space.
				if (!Files.isWritable(tempSpaceRootPath)) {
					if (Files.exists(tempSpaceRootPath)) {
						throw new Exception("Temp space directory " + tempSpaceRoot
								+ " is not writable - it has not access rights set correctly.");
					}
					Files.createDirectories(tempSpaceRootPath);
				}
				if (tempSpaceRoot.getUsableSpace() < minFreeSpace) {
					throw new NoSpaceException();
				}
				runDir = getLocalTempDir(tempSpace, runId, registry);

				return isDir ? createTempDir(isExplicit, prefix, runDir) : createTempFile(isExplicit, prefix, suffix, runDir);
			} catch (Exception e) {
				cause = e;
				attempt++;
				spaceIndex++;
			}
		}

		// Only the last failure is reported. Out of space is reported only when it was the final
		// cause, naming the last space tried.
		if (cause instanceof NoSpaceException) {
			throw new TempFileCreationException(tempSpace + " has run out of space.", TempFileCreationException.Reason.NO_SPACE_AVAILABLE, prefix, indexInGraph, runId);
		}
		throw new TempFileCreationException(cause, prefix, indexInGraph, runId);
	}

	/**
	 * Returns existing or creates a new temp directory for the given runId and
	 * temp space on the filesystem.
	 */
	private File getLocalTempDir(ServerTempSpace tempSpace, long runId, TempSpaceRegistry registry) throws IOException {
		RunTempSpaceKey key = new RunTempSpaceKey(runId, tempSpace);
		File runDir = registry.localTempDirectories().get(key);
		// The cache is checked without the lock, so two threads may both create or find the same
		// run directory. The create is skipped when it already exists, so the result is the same
		// either way.
		if (runDir == null) {
			File tempSpaceDir = TempSpaceDirectories.rootDir(tempSpace);
			/*
			 * The whole temp space directory is locked while the run directory
			 * is looked up, created and registered.
			 */
			try {
				dirLock.lock(tempSpaceDir);
				Path directory = tempSpaceDir.toPath().resolve(Long.toString(runId));
				if (!Files.exists(directory)) {
					directory = Files.createDirectory(directory);
				}
				runDir = directory.toFile();
				registry.localTempDirectories().put(key, runDir);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while waiting lock on: " + tempSpaceDir);
			} finally {
				dirLock.unlock(tempSpaceDir);
			}
		}
		
		return runDir;
	}

	private static class NoSpaceException extends Exception {

	}

}
