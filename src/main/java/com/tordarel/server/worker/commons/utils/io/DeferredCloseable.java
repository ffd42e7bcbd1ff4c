package com.tordarel.server.worker.commons.utils.io;

import java.io.IOException;

/**
 * Implemented by streams whose close() does nothing and whose real close happens later via
 * deferredClose().
 */
public interface DeferredCloseable {
	
	/**
	 * Performs actual close of underlying stream.
	 */
	public void deferredClose() throws IOException;

}
