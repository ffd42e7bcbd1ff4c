package com.tordarel.server.facade.api.resp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Content of a file as a stream, with the file's size, time of last change and (optional) name.
 * Closing the handler closes the stream.
 */
public class InputStreamHandler implements Closeable {

	private final InputStream inputStream;
	private final long size;
	private final long lastModified;
	private final String fileName;

	/**
	 * Protected, so other callers go through the create methods.
	 */
	protected InputStreamHandler(InputStream inputStream, long size, long lastModified, String fileName) {
		this.inputStream = inputStream;
		this.size = size;
		this.lastModified = lastModified;
		this.fileName = fileName;
	}

	/**
	 * @param size number of bytes of the content, 0 when not known
	 * @param lastModified time of the last change in milliseconds since the epoch, 0 when not known
	 */
	public static InputStreamHandler create(InputStream inputStream, long size, long lastModified) {
		return new InputStreamHandler(inputStream, size, lastModified, null);
	}

	public static InputStreamHandler create(InputStream inputStream, long size, long lastModified, String fileName) {
		return new InputStreamHandler(inputStream, size, lastModified, fileName);
	}

	/**
	 * Joins the parts of a file (e.g. kept in the locations of a partitioned sandbox) into one
	 * content: the streams follow each other in the list order, the sizes add up, the latest change
	 * wins, the name is the first part's.
	 */
	public static InputStreamHandler create(List<InputStreamHandler> parts) {
		// A single part is returned as is. An empty list gives an empty stream with size 0,
		// lastModified 0 and no name.
		if (parts.size() == 1) {
			return parts.get(0);
		}
		List<InputStream> streams = new ArrayList<>(parts.size());
		long size = 0;
		long lastModified = 0;
		String fileName = null;
		for (InputStreamHandler part : parts) {
			streams.add(part.getInputStream());
			// Sizes add up, for example 100 + 250 = 350. A part with size 0 (unknown) adds
			// nothing.
			size += part.getSize();
			// Example: parts with 0 and 5000 give 5000. An unknown time of 0 loses to any known
			// one.
			lastModified = Math.max(lastModified, part.getLastModified());
			// Takes the first name found, passing over parts that have none.
			if (fileName == null) {
				fileName = part.getFileName().orElse(null);
			}
		}
		// Closing the joined handler closes the SequenceInputStream, which closes all part streams
		// it has not yet finished.
		return new InputStreamHandler(new SequenceInputStream(Collections.enumeration(streams)), size, lastModified, fileName);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * @return the name of the file, empty when not given
	 */
	public Optional<String> getFileName() {
		return Optional.ofNullable(fileName);
	}

	@Override
	public void close() throws IOException {
		// A handler built with a null stream closes without error.
		if (inputStream != null) {
			inputStream.close();
		}
	}

	@Override
	public String toString() {
		return "InputStreamHandler[" + (fileName == null ? "" : fileName + ", ") + size + " B]";
	}
}
