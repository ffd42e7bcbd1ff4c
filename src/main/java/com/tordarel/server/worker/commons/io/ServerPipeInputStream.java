/*
 * The reader end of a pipe. It records the thread that reads, any exception from a failed read,
 * and whether the reader has closed. ServerPipeOutputStream reads these fields to pass reader
 * failures on to the writer and to wait for the reader to close.
 */
package com.tordarel.server.worker.commons.io;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ServerPipeInputStream extends PipedInputStream {

	private static Logger log = Logger.getLogger(ServerPipeInputStream.class);

	protected IOException readingThreadException;
	protected boolean closedByReader;
	
	protected Thread readSide = null;

	public ServerPipeInputStream() throws IOException {
		super();
	}

	@Override
	public synchronized int read() throws IOException {
		// Clears the inherited writerThread field before each single-byte read.
		writerThread = null;
		readSide = Thread.currentThread();
		try {
			return super.read();
		} catch (IOException e) {
			try {
				// Stores the read failure and closes the pipe. The writer's next write, flush or
				// close then rethrows it through checkReadSide. Array reads do not record their
				// failures.
				close(e);
			} catch (IOException e1) {
				log.warn(e1);
			}
			throw e;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		readSide = Thread.currentThread();
		return super.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		readSide = Thread.currentThread();
		return super.read(b, off, len);
	}

	@Override
	public synchronized void close() throws IOException {
		log.debug(this + ".close()");
		try {
			super.close();
		} finally {
			// Set in finally so that a writer waiting in ServerPipeOutputStream.close sees the
			// flag even if super.close throws. notifyAll wakes threads waiting on this monitor.
			closedByReader = true;
			notifyAll();
		}
	}

	public void close(IOException readingThreadException) throws IOException {
		log.debug(this + ".close(Exception) " + readingThreadException,
				readingThreadException);
		this.readingThreadException = readingThreadException;
		close();
	}

	public IOException getReadingThreadException() {
		return readingThreadException;
	}

	public void setThread(Thread thread) {
		this.readSide = thread;
	}
}
