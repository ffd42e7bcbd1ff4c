package com.tordarel.server.worker.commons.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Stream that defers execution of close(). When close() method is called
 * nothing happens. Later on, {@link #deferredClose()} method can be called that performs
 * actual close of the underlying stream.
 * 
 */
@Deprecated
public class DeferredCloseInputStream extends FilterInputStream implements DeferredCloseable {
	
	private static final Logger log = Logger.getLogger(DeferredCloseInputStream.class);
	
	// optional description for logging purposes
	protected String description;

	// set once the actual close has been attempted
	protected boolean closeCalled = false;

	public DeferredCloseInputStream(InputStream in, String description) {
		super(in);
		this.description=description;
	}
	
	/**
	 * Does not close the underlying stream, only logs the call.
	 */
	public void close() throws IOException {
		// Intentionally a no-op, so code that closes the stream it was handed cannot close the
		// underlying stream; only deferredClose() does that.
		log.debug(this + " deferring close()");
	}

	/**
	 * Performs actual close of underlying stream.
	 */
	public void deferredClose() throws IOException {
		try {
			log.debug(this + " calling close() ... ");
			// Set before super.close(), so it is true even when the real close throws.
			closeCalled = true;
			super.close();
			log.debug(this + " close() finished");
		} catch (IOException e) {
			// Logged here and also rethrown, so the failure is visible even if the caller swallows
			// it.
			log.warn(this + " close() exception",e);
			throw e;
		}
	}

	public String toString() {
		return "DeferredCloseIS["+description+"]:"+in; 
	}
	
}
