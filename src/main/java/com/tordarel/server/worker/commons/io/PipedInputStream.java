package com.tordarel.server.worker.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reading end of an in-memory pipe between two threads, fed by a {@link PipedOutputStream}. Data
 * is kept in a circular buffer; the reader waits while the buffer is empty and the writer while it
 * is full. Unlike {@link java.io.PipedInputStream}, the writer thread is visible to subclasses
 * ({@link #writerThread}): while it is set, a reader waiting for data fails once the writer thread
 * has died without closing the pipe; a subclass clears it to wait regardless.
 */
public class PipedInputStream extends InputStream {

	/**
	 * 65536 bytes.
	 */
	public static final int DEFAULT_PIPE_SIZE = 64 * 1024;

	/** wait step while waiting for data or space, so dead peers are noticed */
	private static final long WAIT_MILLIS = 1000;

	private final byte[] buffer;

	/** position of the next byte written, -1 when the buffer is empty */
	private int in = -1;

	/** position of the next byte read */
	private int out = 0;

	/**
	 * Set once; a second writer connecting gets an IOException.
	 */
	private boolean connected;

	private boolean closedByWriter;

	private volatile boolean closedByReaderSide;

	/** the thread last writing to the pipe; null means the writer is not watched */
	protected Thread writerThread;

	/** the thread last reading from the pipe */
	protected Thread readerThread;

	public PipedInputStream() throws IOException {
		this(DEFAULT_PIPE_SIZE);
	}

	public PipedInputStream(int pipeSize) throws IOException {
		if (pipeSize <= 0) {
			throw new IllegalArgumentException("Pipe size <= 0");
		}
		this.buffer = new byte[pipeSize];
	}

	synchronized void connectWriter() throws IOException {
		if (connected) {
			throw new IOException("Already connected");
		}
		connected = true;
	}

	/**
	 * Called by the writer: stores one byte, waiting for space.
	 */
	synchronized void receive(int b) throws IOException {
		checkStateForReceive();
		writerThread = Thread.currentThread();
		// in == out means full, since empty is marked by in < 0, so the writer waits for the
		// reader.
		while (in == out) {
			awaitSpace();
		}
		// The first byte after the buffer ran empty restarts both positions at 0.
		if (in < 0) {
			in = 0;
			out = 0;
		}
		buffer[in++] = (byte) (b & 0xFF);
		// Wraps to the start of the circular buffer.
		if (in >= buffer.length) {
			in = 0;
		}
		// Wakes a reader waiting for data.
		notifyAll();
	}

	/**
	 * Called by the writer: stores the bytes, waiting for space as needed.
	 */
	synchronized void receive(byte[] b, int off, int len) throws IOException {
		checkStateForReceive();
		writerThread = Thread.currentThread();
		int remaining = len;
		while (remaining > 0) {
			while (in == out) {
				awaitSpace();
			}
			int chunk = 0;
			// Fills only the contiguous free run, e.g. size 8, out 2, in 5: first 3 bytes (5 to
			// 7), then in wraps to 0 and the next pass writes out - in = 2 bytes.
			if (out < in) {
				chunk = buffer.length - in;
			} else if (in < out) {
				if (in == -1) {
					in = out = 0;
					chunk = buffer.length - in;
				} else {
					chunk = out - in;
				}
			}
			if (chunk > remaining) {
				chunk = remaining;
			}
			System.arraycopy(b, off, buffer, in, chunk);
			remaining -= chunk;
			off += chunk;
			in += chunk;
			if (in >= buffer.length) {
				in = 0;
			}
			// Notifies after each piece so the reader can drain while the writer waits for more
			// space.
			notifyAll();
		}
	}

	private void checkStateForReceive() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (closedByWriter || closedByReaderSide) {
			throw new IOException("Pipe closed");
		} else if (readerThread != null && !readerThread.isAlive()) {
			throw new IOException("Read end dead");
		}
	}

	private void awaitSpace() throws IOException {
		checkStateForReceive();
		// Wakes the reader before waiting; the timed wait lets a dead peer be noticed within about
		// one wait step.
		notifyAll();
		try {
			wait(WAIT_MILLIS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and reports it as an IOException subtype, as the stream
			// signature requires.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}

	/**
	 * Called by the writer when it closes its end: the reader gets the end of data once the
	 * buffer is drained.
	 */
	synchronized void receivedLast() {
		// Buffered bytes are still delivered; the reader gets -1 only once the buffer is empty.
		closedByWriter = true;
		notifyAll();
	}

	@Override
	public synchronized int read() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		} else if (closedByReaderSide) {
			throw new IOException("Pipe closed");
		}
		readerThread = Thread.currentThread();
		// Data is checked before closedByWriter, so bytes already buffered are still returned
		// after the writer has closed.
		while (in < 0) {
			if (closedByWriter) {
				return -1;
			}
			if (writerThread != null && !writerThread.isAlive()) {
				throw new IOException("Write end dead");
			}
			notifyAll();
			try {
				wait(WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		int ret = buffer[out++] & 0xFF;
		if (out >= buffer.length) {
			out = 0;
		}
		// The last byte was read, so the buffer is marked empty.
		if (in == out) {
			in = -1;
		}
		notifyAll();
		return ret;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		// The first byte goes through read(), which holds all the waiting and end checks; the rest
		// copies only what is already buffered, without waiting.
		int c = read();
		if (c < 0) {
			return -1;
		}
		b[off] = (byte) c;
		int rlen = 1;
		while (in >= 0 && len > 1) {
			// Copies one contiguous run from out, e.g. size 8, out 6, in 3: 2 bytes (6 and 7),
			// then out wraps to 0 and the next pass copies 3.
			int available = in > out ? Math.min(buffer.length - out, in - out) : buffer.length - out;
			if (available > len - 1) {
				available = len - 1;
			}
			System.arraycopy(buffer, out, b, off + rlen, available);
			out += available;
			rlen += available;
			len -= available;
			if (out >= buffer.length) {
				out = 0;
			}
			if (in == out) {
				in = -1;
			}
		}
		notifyAll();
		return rlen;
	}

	@Override
	public synchronized int available() throws IOException {
		if (in < 0) {
			return 0;
		} else if (in == out) {
			// Equal positions with data present means the buffer is full.
			return buffer.length;
		} else if (in > out) {
			return in - out;
		} else {
			// Wrapped contents, e.g. size 8, out 6, in 3 gives 3 + 8 - 6 = 5 bytes.
			return in + buffer.length - out;
		}
	}

	@Override
	public void close() throws IOException {
		// Set before taking the monitor, so a writer waiting for space sees it on its next check;
		// clearing in discards whatever is still buffered.
		closedByReaderSide = true;
		synchronized (this) {
			in = -1;
			notifyAll();
		}
	}
}
