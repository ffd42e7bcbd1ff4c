/*
 * The writer end of a pipe that works with a ServerPipeInputStream. Before every write and flush
 * it rethrows any exception the reader has recorded. When the writer was built with the wait flag,
 * close keeps polling until the reader has closed its end.
 */
package com.tordarel.server.worker.commons.io;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetel.exception.JetelRuntimeException;

public class ServerPipeOutputStream extends PipedOutputStream {

	private static Logger log = Logger.getLogger(ServerPipeOutputStream.class);
	
	/**
	 * Milliseconds. Once this has passed, each extra polling round only logs a debug message.
	 */
	public static int TIMEOUT_WAIT_UNTIL_READER_CLOSED = 4000;

	protected ServerPipeInputStream connectedInputStream;
	protected Thread writeSide = null;
	protected String writeSideThreadName = null;
	protected final boolean waitUntilConnectedInputStreamIsClosed;

	public ServerPipeOutputStream(ServerPipeInputStream in, boolean waitUntilConnectedInputStreamIsClosed)
			throws IOException {
		super(in);
		this.connectedInputStream = in;
		this.waitUntilConnectedInputStreamIsClosed = waitUntilConnectedInputStreamIsClosed;
	}

	@Override
	public synchronized void flush() throws IOException {
		checkReadSide();
		super.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writeSide = Thread.currentThread();
		writeSideThreadName = writeSide.getName();
		checkReadSide();
		super.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		writeSide = Thread.currentThread();
		writeSideThreadName = writeSide.getName();
		checkReadSide();
		super.write(b);
	}

	/**
	 * Rethrows the very exception object the reader recorded.
	 */
	private void checkReadSide() throws IOException {
		if (connectedInputStream.readingThreadException != null) {
			throw connectedInputStream.readingThreadException;
		}
	}

	@Override
	public void close() throws IOException {
		log.debug(this + ".close()");
		try {
			checkReadSide();
		} finally {
			// super.close runs in finally, so the pipe is closed even when the reader has failed.
			super.close();
		}
		if (waitUntilConnectedInputStreamIsClosed) {
			long time = System.currentTimeMillis();
			// Waits 100 ms at a time on the reader's monitor, which its close wakes. The loop ends
			// only when closedByReader is set or an exception escapes, and the timeout does not
			// end it.
			while (!connectedInputStream.closedByReader) {
				checkReadSide();
				if ((System.currentTimeMillis() - time) > TIMEOUT_WAIT_UNTIL_READER_CLOSED) {
					log.debug("StreamPipe: timeout waiting for closing reader side of the pipe: "
							+ connectedInputStream + " " + connectedInputStream.readSide);
				}
				synchronized (connectedInputStream) {
					try {
						connectedInputStream.wait(100);
						connectedInputStream.notifyAll();
					} catch (InterruptedException ex) {
						// Interruption is wrapped in the unchecked JetelRuntimeException.
						throw new JetelRuntimeException(ex);
					}
				}
				flush();
			}
			checkReadSide();
		}
	}
}
