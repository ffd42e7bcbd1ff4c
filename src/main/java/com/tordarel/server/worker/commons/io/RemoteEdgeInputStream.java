/*
 * Presents a stream of byte chunks pulled from a RemoteEdgeChunkConsumer as one InputStream. Both
 * read methods hold readLock and call ensureDataPresent, which moves to a new chunk once the
 * current one is used up. fetchNextChunk retries failed fetches. A null chunk sets eof for good.
 * close marks the stream closed once and closes the consumer, and every read after that returns
 * -1.
 */
package com.tordarel.server.worker.commons.io;

import com.tordarel.commons.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RemoteEdgeInputStream extends InputStream {

	private static final Logger log = Logger.getLogger(RemoteEdgeInputStream.class);
	
	private final RemoteEdgeChunkConsumer consumer;

	private final int retryCount;
	
	private final Object readLock = new Object();
	
	private final AtomicBoolean eof = new AtomicBoolean();
	
	private final AtomicBoolean closed = new AtomicBoolean();
	
	private byte[] currentChunk;
	
	/**
	 * Index of the next unread byte in currentChunk.
	 */
	private int position;
	
	public RemoteEdgeInputStream(RemoteEdgeChunkConsumer consumer, int retryCount) {
		this.consumer = consumer;

		Assert.isTrue(retryCount >= 0, "Invalid retry count");
		this.retryCount = retryCount;
	}
	
	@Override
	public int read() throws IOException {
		synchronized(readLock) {
			if (ensureDataPresent()) {
				// The mask gives a value from 0 to 255, so a byte 0xFF returns 255 rather than the
				// end-of-stream value -1.
				return (0xff & currentChunk[position++]);
			} else {
				return -1;
			}
		}
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		synchronized(readLock) {
			if (ensureDataPresent()) {
				// A read never spans two chunks, so it may return fewer bytes than asked: with a
				// 10-byte chunk at position 7 and length 8, only 3 bytes are copied.
				int copied = Math.min(length, currentChunk.length - position);
				System.arraycopy(currentChunk, position, buffer, offset, copied);
				position += copied;
				return copied;
			} else {
				return -1;
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		if (closed.compareAndSet(false, true)) {
			consumer.close();
		}
	}
	
	private boolean ensureDataPresent() throws IOException {
		if (eof.get() || closed.get()) {
			return false;
		}
		// Fetches only when there is no chunk yet or every byte of it has been read.
		if (currentChunk == null || (currentChunk != null && position >= currentChunk.length)) {
			currentChunk = fetchNextChunk();
			if (currentChunk != null) {
				position = 0;
				return true;
			} else {
				eof.set(true);
				return false;
			}
		} else {
			return true;
		}
	}
	
	private byte[] fetchNextChunk() throws IOException {
		int tries = 0;
		IOException lastException = null;
		
		// Timeouts repeat without limit, while each IOException uses up one try: retryCount 2
		// allows three failed fetches. The loop also stops once the stream is closed.
		while (tries <= retryCount && !closed.get()) {
			try {
				return consumer.fetchChunk();
			} catch (TimeoutException e) {
				// a timeout does not count as a failed attempt, try again
			} catch (IOException e) {
				tries++;
				lastException = e;
				if (!closed.get()) {
					log.warn("An error occurred while reading data chunk for " + consumer.getEdgeId() + (tries <= retryCount ? ", the read will be retried" : ""), e);
				}
			}
		}
		
		// lastException is still null here if the stream was closed before any fetch failed.
		throw new IOException("Could not read remote data from " + consumer.getEdgeId(), lastException);
	}

}
