package com.tordarel.server.commons.sharedmemory;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class contains a non negative integer values record counter stored in 4 bytes.
 *
 */
public abstract class SharedMemoryBuffer {

	private final static Logger logger = LogManager.getLogger();
	/**
	 * The file is mapped at this fixed length, so it is created or grown to 500000 bytes on first
	 * map.
	 */
	private final static long bufferSize = 500000;
	/**
	 * Record layout: 4-byte counter, then fields totalling 52 bytes (8+8+8+8+4+8+8), 56 bytes in
	 * all.
	 */
	public static final int recordSize = 56;

	protected Path mappedFile;
	protected MappedByteBuffer buffer;

	public boolean isInitialized() {
		return buffer != null;
	}
	
	/**
	 * Rewinds buffer if its position is close to the end.
	 * @return true if buffer was rewinded
	 */
	protected boolean rewindIfNearEnd() {
		// Wraps when fewer than 56 bytes remain, so a record never straddles the end; 500000 holds
		// 8928 whole records with 32 bytes spare.
		if (buffer.capacity() - buffer.position() < recordSize) {
			logger.debug("Reached {} of {} shared memory buffer. Skipping to beginning. Mapped file: {}", buffer.position(), buffer.capacity(), mappedFile);
			buffer.clear();
			return true;
		}
		return false;
	}

	/**
	 * Maps only once per instance; a later call with init still wipes the existing mapping.
	 */
	protected void mapFile(Path filename, boolean init) throws IOException {
		if (buffer == null) {
			mappedFile = filename;
			try (FileChannel fc = FileChannel.open(filename, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);) {
				buffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, bufferSize);
			} catch (IOException e) {
				logger.error("Failed to map shared memory.", e);
				throw e;
			}
		}
		
		if (init) {
			// Zeroes the 4-byte counter at each record start, leaving record bodies untouched.
			for (int i = 0; i < buffer.capacity() - Integer.BYTES; i += recordSize) { // Wipe the record counter of every record
				buffer.putInt(i, 0);
			}
			logger.debug("Reset and wiped {} bytes of shared memory buffer mapped on: {}", buffer.capacity(), filename);
		}

		// Position back to 0 so the first write starts at record 0.
		buffer.clear(); // sets limit = capacity
	}

	public Path getMappedFile() {
		return mappedFile;
	}

}
