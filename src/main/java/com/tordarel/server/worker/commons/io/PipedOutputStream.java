package com.tordarel.server.worker.commons.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing end of an in-memory pipe, feeding a {@link PipedInputStream}.
 */
public class PipedOutputStream extends OutputStream {

	/**
	 * Once set, this sink receives every byte written here and the end-of-data mark from close().
	 */
	private final PipedInputStream sink;

	public PipedOutputStream(PipedInputStream sink) throws IOException {
		if (sink == null) {
			throw new NullPointerException("sink");
		}
		// Connecting comes before the field is set, so a sink that refuses the writer makes the
		// constructor throw.
		sink.connectWriter();
		this.sink = sink;
	}

	@Override
	public void write(int b) throws IOException {
		sink.receive(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		sink.receive(b, off, len);
	}

	/**
	 * Wakes the reader so it sees the data written so far.
	 */
	@Override
	public void flush() throws IOException {
		// notifyAll needs the sink's monitor held, or it throws IllegalMonitorStateException.
		synchronized (sink) {
			sink.notifyAll();
		}
	}

	/**
	 * Closes the writing end; the reader gets the end of data after the remaining bytes.
	 */
	@Override
	public void close() throws IOException {
		sink.receivedLast();
	}
}
