/*
 * Moves bytes from the output stream to the input stream through a fixed-size circular buffer
 * guarded by one ReentrantLock. The writer copies in at writePos and signals notEmpty. The reader
 * copies out at readPos and signals notFull. count holds the number of buffered bytes, so writePos
 * equals readPos plus count modulo the capacity. After writeClosed the reader drains what is left
 * and then gets -1; after readClosed the buffer is emptied and writes throw.
 */
package com.tordarel.server.utils.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded in-memory pipe: the writer blocks while the buffer is full, the reader while it is
 * empty. Unlike {@link java.io.PipedInputStream} it does not tie the streams to the threads that
 * first used them, since the two ends are served by changing request threads. Closing the output
 * ends the input after the buffered data; closing the input makes further writes fail.
 */
public class LocalWorkerEdgePipeImpl implements LocalWorkerEdgePipe {

	/** default capacity of the buffer in bytes */
	public static final int DEFAULT_CAPACITY = 1 << 20;

	private final byte[] buffer;
	/**
	 * readPos is the next byte to read and writePos the next free slot. When the two are equal,
	 * only count tells a full buffer (count equal to capacity) from an empty one (count 0).
	 */
	private int readPos;
	private int writePos;
	private int count;
	private boolean writeClosed;
	private boolean readClosed;

	/**
	 * A single lock for both ends keeps positions, count and flags consistent; each side waits on
	 * its own condition.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull = lock.newCondition();

	private final OutputStream outputStream = new PipeOutputStream();
	private final InputStream inputStream = new PipeInputStream();

	public LocalWorkerEdgePipeImpl() throws IOException {
		this(DEFAULT_CAPACITY);
	}

	public LocalWorkerEdgePipeImpl(int capacity) throws IOException {
		// Zero or a negative capacity is rejected; the default is 1 MiB.
		if (capacity <= 0) {
			throw new IOException("Invalid pipe capacity: " + capacity);
		}
		this.buffer = new byte[capacity];
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	private class PipeOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			lock.lock();
			try {
				int written = 0;
				while (written < len) {
					if (writeClosed) {
						throw new IOException("Pipe closed by writer");
					}
					if (readClosed) {
						throw new IOException("Pipe closed by reader");
					}
					// Waits while the buffer is full; closing the input signals notFull, so a
					// waiting writer wakes and throws.
					while (count == buffer.length && !readClosed) {
						notFull.await();
					}
					if (readClosed) {
						throw new IOException("Pipe closed by reader");
					}
					// Copies only what fits now. With a 4-byte buffer holding 1 byte, a 10-byte
					// write copies 3 bytes, waits for the reader to free space, then copies the
					// remaining 7 in later rounds.
					int chunk = Math.min(len - written, buffer.length - count);
					for (int i = 0; i < chunk; i++) {
						buffer[writePos] = b[off + written + i];
						writePos = (writePos + 1) % buffer.length;
					}
					count += chunk;
					written += chunk;
					// Readers are woken after every chunk, so a large write is read while it is
					// still in progress.
					notEmpty.signalAll();
				}
			} catch (InterruptedException e) {
				// Sets the interrupt flag again before throwing InterruptedIOException, so callers
				// still see the interrupt; bytes already copied stay in the buffer.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while writing to the pipe");
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void close() {
			lock.lock();
			try {
				writeClosed = true;
				notEmpty.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}

	private class PipeInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = read(one, 0, 1);
			return n < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			lock.lock();
			try {
				if (readClosed) {
					throw new IOException("Pipe closed by reader");
				}
				// Waits for data or for the output to close. Buffered bytes are still returned
				// after a close, and -1 comes only once the buffer is empty.
				while (count == 0 && !writeClosed) {
					notEmpty.await();
				}
				if (count == 0) {
					return -1;
				}
				// Returns whatever is buffered, up to len, without waiting for len bytes to
				// arrive.
				int chunk = Math.min(len, count);
				for (int i = 0; i < chunk; i++) {
					b[off + i] = buffer[readPos];
					readPos = (readPos + 1) % buffer.length;
				}
				count -= chunk;
				notFull.signalAll();
				return chunk;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while reading from the pipe");
			} finally {
				lock.unlock();
			}
		}

		@Override
		public int available() {
			lock.lock();
			try {
				return count;
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void close() {
			lock.lock();
			try {
				readClosed = true;
				// Drops the buffered bytes and wakes the writer, so a blocked write throws instead
				// of waiting for space that no reader will free.
				count = 0;
				notFull.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}

}
