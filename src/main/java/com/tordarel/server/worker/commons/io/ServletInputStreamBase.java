package com.tordarel.server.worker.commons.io;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Base of blocking servlet input streams wrapping another stream: subclasses implement the reads;
 * the non-blocking API of Servlet 3.1 is served on top of blocking reads - the stream is always
 * ready, and a registered read listener is told at once that data can be read.
 */
public abstract class ServletInputStreamBase extends ServletInputStream {

	/**
	 * Once true, isFinished() stops consulting available().
	 */
	private boolean finished;

	/**
	 * @return {@code true} once no more data can be read
	 */
	@Override
	public boolean isFinished() {
		if (finished) {
			return true;
		}
		try {
			// A negative available() means the end of data. A failing call also counts as
			// finished, because isFinished() cannot throw.
			return available() < 0;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Marks the end of data, for subclasses that detect it on reading.
	 */
	protected void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Reads block until data is available, so the stream is always ready.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		if (readListener == null) {
			throw new NullPointerException("readListener");
		}
		try {
			// Called at once on the registering thread, since reads block and data always counts
			// as ready. onAllDataRead follows only if the stream has already finished at that
			// point.
			readListener.onDataAvailable();
			if (isFinished()) {
				readListener.onAllDataRead();
			}
		} catch (IOException e) {
			readListener.onError(e);
		}
	}
}
