package com.tordarel.server.worker.commons.io;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An iterator over chunks of data previously read from input.
 */
public interface ChunkIterator {

	/**
	 * True once next() has fetched a chunk; false again after next() returns false at end of data.
	 */
	public boolean hasCurrent();

	/**
	 * Returns the chunk returned by previous successful {@link #next()} invocation. If no chunk was fetched yet
	 * this method throws an exception.
	 * 
	 * @return the current chunk 
	 * @throws NoSuchElementException if no chunk was fetched yet
	 * @see #hasCurrent()
	 */
	public Chunk currentChunk();

	/**
	 * Waits until next chunk is available and fetches it as <i>current chunk</i>. These steps are performed:
	 * 
	 * <ol>
	 * <li>Start timeout and timer waiting for 1. or 2. step. It could happen steps 1. and 2. will not finish in
	 * timeout so, in such case a {@link TimeoutException} is thrown - current chunk will not change.</li>
	 * <li>Wait until it is possible to get current chunk (e.g. if consumer takes so long time that producer was able to
	 * create next chunk or if producer has end of data condition set).</li>
	 * <li>Wait until producer produces next chunk.</li>
	 * <li>Finally fetch the chunk as <i>current chunk</i> (if we have new one) and return true.</li> 
	 * </ol>
	 * 
	 * @param timeout the maximum time to wait steps 1. and 2.
	 * @param unit the time unit of the timeout argument
	 * @return {@code true} if succesfully fetched new <i>current chunk</i>, {@code false} if new chunk is not available
	 *         because end of data was reached
	 * @throws InterruptedException if the current thread is interrupted
	 * @throws TimeoutException if timeout occured while steps 1. or 2. not finished
	 * @see #hasCurrent()
	 */
	public boolean next(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Does consumer reached end of data condition? It is in case consumer already has been notified about end of data
	 * and there is no current chunk.
	 * 
	 * @return {@code true} if consumer does not have chunk and there won't be anymore
	 */
	public boolean endReached();

}
