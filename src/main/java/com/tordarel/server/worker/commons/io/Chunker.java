package com.tordarel.server.worker.commons.io;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implementation of a producer/consumer chunk iteration.
 *
 * <p>
 * On producer side call {@link #write(byte[], int, int)} to publish data and {@link #close()} method when done to
 * publish end of data condition. Producer cannot access newly created chunks immediately just when there is some data
 * to transfer, instead it waits for consumer to demand next chunk to make sure chunking not overloads consumption
 * mechanism.
 * </p>
 *
 * <p>
 * On consumer side call {@link #next()} method to wait for next chunk to be available and then {@link #currentChunk()}
 * to get it.
 * </p>
 *
 * <p>
 * Implementation uses lock with a write lock for operations that can modify chunks and read lock for data
 * writing/publishing that can run concurrently (until whole buffer is filled).
 * <p>
 */
public class Chunker implements ChunkIterator {

	private final ByteBuffer buffer;

	private final AtomicLong chunkSequence = new AtomicLong();
	private final AtomicBoolean closed = new AtomicBoolean();

	private volatile Chunk current;
	private volatile Chunk next;

	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Condition nextReady;
	private final Condition nextWanted;

	public Chunker(int chunkSize) {
		this.buffer = ByteBuffer.allocate(chunkSize);
		this.nextReady = this.lock.writeLock().newCondition();
		this.nextWanted = this.lock.writeLock().newCondition();
	}

	public void write(int b) throws InterruptedException {
		write(new byte[] { (byte) b });
	}

	public void write(byte[] buff) throws InterruptedException {
		write(buff, 0, buff.length);
	}

	public void write(byte[] buff, int bOff, int length) throws InterruptedException {
		Objects.requireNonNull(buff, "buffer is null");
		if (closed.get() || length == 0) {
			return;
		}
		int count = 0;
		while (count < length) {
			lock.readLock().lockInterruptibly();
			boolean readLocked = true;
			try {
				int remaining = buffer.remaining();
				if (remaining > 0) {
					final int toWrite;
					synchronized (buffer) {
						toWrite = Math.min(buffer.remaining(), length - count);
						buffer.put(buff, bOff + count, toWrite);
					}
					count += toWrite;
					// Only the last piece of the caller's data can trigger a chunk here; earlier
					// pieces fill the buffer and go to the full-buffer branch.
					if (count == length && nextReady()) {
						// we already accepted all data and the buffer is full (or closed), try to produce next chunk
						// but only if the next chunk is really wanted to not produce chunks without consumer
						lock.readLock().unlock();
						readLocked = false;
						lock.writeLock().lockInterruptibly();
						try {
							if (nextWanted() && hasChunkableData()) {
								// fine, we do have data and we can create next anyway
								createNext();
							}
						} finally {
							lock.writeLock().unlock();
						}
						return;
					}
				} else {
					// After close() further data is dropped rather than blocking on a consumer
					// that may never come.
					if (closed.get()) {
						// we still have data (count != length) but we may skip them since no one is interested anyway 
						return;
					}
					// we consumed our local buffer - handshake with consumer and signal end of local buffer
					lock.readLock().unlock();
					readLocked = false;
					lock.writeLock().lockInterruptibly();
					try {
						// Blocks while the previous chunk is still unconsumed; signalling
						// nextReady first wakes a consumer waiting in next().
						while (!nextWanted()) {
							// we may need to wait for next chunk if consumer reads too slow
							nextReady.signalAll();
							nextWanted.await();
						}
						if (nextWanted() && hasChunkableData()) {
							// create the next chunk immediately to not buffer data locally, we already have them in buff
							createNext();
						}
					} finally {
						lock.writeLock().unlock();
					}
				}
			} finally {
				if (readLocked) {
					lock.readLock().unlock();
				}
			}
		}
	}

	public void close() throws InterruptedException {
		// compareAndSet makes repeated close() calls no-ops; the remaining buffered data becomes
		// the last chunk if the consumer slot is free.
		if (closed.compareAndSet(false, true)) {
			lock.writeLock().lockInterruptibly();
			try {
				if (nextWanted() && hasChunkableData()) {
					createNext();
				}
				nextReady.signalAll();
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	@Override
	public Chunk currentChunk() {
		Chunk current = this.current;
		if (current != null) {
			return current;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public boolean hasCurrent() {
		return current != null;
	}

	@Override
	public boolean next(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		lock.writeLock().lockInterruptibly();
		try {
			long timeoutNanos = unit.toNanos(timeout);

			// Loop while the consumer slot is empty but the producer has neither filled the buffer
			// nor closed; the timeout budget shrinks with each wake-up, e.g. 1000 ms minus 300 ms
			// slept leaves 700 ms.
			while (nextWanted() && !nextReady()) {
				// wake up asleep producers waiting for next
				nextWanted.signalAll();
				if (timeoutNanos <= 0) {
					throw new TimeoutException();
				}
				timeoutNanos = nextReady.awaitNanos(timeoutNanos);
			}
			// A closed producer can leave a partly filled buffer with no chunk made from it; it is
			// turned into a final, shorter chunk here.
			if (nextWanted() && hasChunkableData()) {
				// data remained in buffer
				createNext();
			}
			// When no chunk was produced, next is null and so current becomes null, which marks
			// end of data.
			consumeNext();
			nextWanted.signalAll();
			return current != null;
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean endReached() {
		return closed.get() && current == null;
	}

	/**
	 * Must run under the write lock; the buffer is copied out and cleared so producers can refill
	 * it at once.
	 */
	private void createNext() {
		if (!hasChunkableData()) {
			throw new IllegalStateException("empty buffer");
		} else if (!nextWanted()) {
			throw new IllegalStateException("previous chunk not consumed");
		} else {
			buffer.flip();
			byte[] nextBytes = new byte[this.buffer.remaining()];
			buffer.get(nextBytes);
			buffer.clear();

			next = new Chunk(nextBytes, chunkSequence.getAndIncrement());
		}
	}

	/**
	 * At most one produced chunk waits for the consumer; while it does, the buffer cannot be
	 * chunked again.
	 */
	private boolean nextWanted() {
		// next is wanted by consumer only if current is consumed/null
		return next == null;
	}

	/**
	 * @return does producer has next chunk available?
	 */
	private boolean nextReady() {
		// ready when the buffer is full or no more data will come
		return closed.get() || !buffer.hasRemaining();
	}

	private boolean hasChunkableData() {
		return buffer.position() > 0;
	}

	private void consumeNext() {
		current = next;
		next = null;
	}

}
