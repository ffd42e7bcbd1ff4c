/*
 * Stand-in for the ETL engine's CloseOnceOutputStream: an output stream wrapper that closes the
 * wrapped stream only once and tells threads waiting on its closing monitor when it was closed.
 */
package org.jetel.util.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CloseOnceOutputStream extends FilterOutputStream {

	private final Object closingMonitor;
	private volatile boolean alreadyClosed;

	/**
	 * @param out the wrapped stream
	 * @param closingMonitor the object notified (notifyAll) when the stream gets closed; the
	 *        stream itself when null
	 */
	public CloseOnceOutputStream(OutputStream out, Object closingMonitor) {
		super(out);
		this.closingMonitor = closingMonitor != null ? closingMonitor : this;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		synchronized (closingMonitor) {
			if (alreadyClosed) {
				return;
			}
			try {
				super.close();
			} finally {
				alreadyClosed = true;
				closingMonitor.notifyAll();
			}
		}
	}

	public boolean isAlreadyClosed() {
		return alreadyClosed;
	}

	public Object getClosingMonitor() {
		return closingMonitor;
	}
}
