/*
 * Wraps a source stream and ends it early, returning end of stream once a byte budget or a newline
 * count is reached; at that end it closes the source itself.
 */
package com.tordarel.server.sandbox;

import java.io.IOException;
import java.io.InputStream;

/**
 * Transforms an input stream to a shorter {@link InputStream} whose is up to {@link #maxLines} lines or
 * {@link #maxBytes} bytes.
 */
public class PlainFilePreviewStream extends InputStream {
	
	private static final int DEFAULT_MAX_LINES = 100;
	private static final int BYTES_PER_LINE = 512;
	
	private static final byte NEWLINE = (byte) '\n';

	private InputStream source;
	private int maxLines;
	private int maxBytes;
	
	private int bytesRead;
	private int linesRead;

	public PlainFilePreviewStream(InputStream source, int maxLines, int maxBytes) {
		this.source = source;
		this.maxLines = maxLines > 0 ? maxLines : DEFAULT_MAX_LINES;
		// With both limits zero or negative, the defaults give 100 lines and 100 * 512 = 51200
		// bytes.
		this.maxBytes = maxBytes > 0 ? maxBytes : this.maxLines * BYTES_PER_LINE;
	}

	@Override
	public int read() throws IOException {
		// The counter rises on every call, even once the limit is passed; with maxBytes 3 the
		// fourth call ends the stream, and a line's own newline is still returned before the line
		// limit stops reading.
		if (bytesRead++ >= maxBytes || linesRead == maxLines) {
			source.close();
			return -1;
		} else {
			int c = source.read();
			if (c == NEWLINE) {
				linesRead++;
			}	
			return c;
		}
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
	
}
