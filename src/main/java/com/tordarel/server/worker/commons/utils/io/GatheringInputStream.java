package com.tordarel.server.worker.commons.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * This input stream inherits from <code>InputStream</code> and allows to gather data from more than one
 * <code>InputStream</code> sequentially. The only way to create the <code>GatheringInputStream</code> is
 * to provide <code>Iterable<InputStream></code> that provides all input streams that shall be gathered.
 * <p>
 * When one input stream reaches its end, reading continues with the next one provided by the iterator.
 * <p>
 * All provided input streams are closed together with GatheringInputStream close() method call.
 * 
 */
public final class GatheringInputStream extends InputStream {

  /**
   * Kept so close() can iterate again over every stream, including ones already read and ones not
   * yet reached.
   */
  private final Iterable<InputStream> inputStreams;

  private final Iterator<InputStream> inputStreamsIterator;

  /**
   * Null before the first read and after each source stream hits EOF; the next read then advances
   * the iterator.
   */
  private InputStream currentInputStream;

  /**
   * Creates new <code>GatheringInputStream</code> with given input streams.
   * 
   * @param inputStreams
   *          provides input streams.
   * @throws IllegalArgumentException
   *           when <code>inputStreams</code> is <code>null</code>
   */
  public GatheringInputStream(final Iterable<InputStream> inputStreams) {
    if (inputStreams == null) {
      throw new IllegalArgumentException("param inputStreams shall not be null");
    }
    this.inputStreams = inputStreams;
    // Only one iterator is taken, so each stream is read at most once and in iteration order.
    this.inputStreamsIterator = this.inputStreams.iterator();
  }

  /**
   * {@link InputStream#read()}
   */
  @Override
  public int read() throws IOException {
    if (this.currentInputStream == null) {
      if (!this.inputStreamsIterator.hasNext()) {
        // EOF
        return -1;
      }
      this.currentInputStream = this.inputStreamsIterator.next();
    }
    final int value = this.currentInputStream.read();
    if (value == -1) {
      this.currentInputStream = null;
      // Recurses into the next stream, so empty streams are skipped; a long run of empty streams
      // deepens the call stack one frame each.
      return read();
    } else {
      return value;
    }
  }
  
  /**
   * {@link InputStream#read(byte[], int, int)}
   */
  @Override
  public int read(final byte[] buffer, final int offset, final int length) throws IOException {
    if (buffer == null) {
      throw new NullPointerException();
    }
    if (offset < 0 || length < 0 || length > buffer.length - offset) {
      throw new IndexOutOfBoundsException();
    }
    
    // Returns 0 rather than -1 even when all streams are exhausted, as InputStream's contract
    // requires for a zero length.
    if (length == 0) {
      return 0;
    }
    
    if (this.currentInputStream == null) {
      if (!this.inputStreamsIterator.hasNext()) {
        // EOF
        return -1;
      }
      this.currentInputStream = this.inputStreamsIterator.next();
    }
    
    final int bytesRead = this.currentInputStream.read(buffer, offset, length);
    if (bytesRead == -1) {
      this.currentInputStream = null;
      // An exhausted stream never returns a partial count here; this call moves on to the next
      // stream, so one call never spans two streams.
      return read(buffer, offset, length);
    } else {
      return bytesRead;
    }
  }

  /**
   * {@link InputStream#skip(long)}
   */
  @Override
  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    if (this.currentInputStream == null) {
      if (!this.inputStreamsIterator.hasNext()) {
        // EOF
        return -1;
      }
      this.currentInputStream = this.inputStreamsIterator.next();
    }

    final long skipped = this.currentInputStream.skip(n);
    if (skipped > 0) {
      return skipped;
    } else if (skipped == 0) {
      // fall back to skipping by reading
      return super.skip(n);
    } else {
      // negative result: move on to the next stream
      this.currentInputStream = null;
      // Advances to the next stream and tries the full n again.
      return skip(n);
    }
  }

  /**
   * Close all input streams.
   * 
   * @throws IOException
   *           when at least one input stream throws it on close.
   */
  @Override
  public void close() throws IOException {
    IOException exception = null;
    // Iterates the Iterable a second time, so it must return the same streams again; a one-shot
    // Iterable would leave streams unclosed.
    for (InputStream inputStream : this.inputStreams) {
      try {
        inputStream.close();
      } catch (IOException e) {
        if (exception == null) {
          // The remaining streams are still closed after a failure; later exceptions are dropped.
          exception = e;
        }
      }
    }
    if (exception != null) {
      // throw only first exception
      throw exception;
    }
  }

}
