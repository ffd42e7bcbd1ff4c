package com.tordarel.server.commons.transfer;

import com.tordarel.server.commons.sharedmemory.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reading side of a record exchange through a memory mapped file (see
 * {@link SharedMemoryBuffer}): the writer is another process, the reader walks the records with
 * {@link #buffer} and wraps around at the end like the writer does.
 */
public abstract class FileTransfer extends SharedMemoryBuffer {

	/**
	 * Maps the exchange file, creating it when missing.
	 * 
	 * @param init {@code true} to wipe the records already in the file
	 */
	protected void open(Path file, boolean init) throws IOException {
		// Passing init as true discards records the other process has already written.
		mapFile(file, init);
	}

	/**
	 * @return the exchange file, {@code null} before {@link #open(Path, boolean)}
	 */
	public Path getFilePath() {
		return getMappedFile();
	}

	/**
	 * Moves to the start of the buffer when no whole record fits before its end.
	 */
	protected void checkBufferPosition() {
		// The reader must wrap at the same point as the writer, or it reads a partial record as a
		// whole one.
		rewindIfNearEnd();
	}
}
