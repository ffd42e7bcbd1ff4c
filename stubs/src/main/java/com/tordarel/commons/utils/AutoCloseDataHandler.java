/*
 * Stand-in for the shared commons library's AutoCloseDataHandler: closes the stream behind a
 * received attachment.
 */
package com.tordarel.commons.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

public final class AutoCloseDataHandler {

	private AutoCloseDataHandler() {
	}

	/**
	 * Closes the data handler's data source when it can be closed (e.g. a streaming attachment),
	 * otherwise its input stream.
	 */
	public static void closeDataHandler(DataHandler dataHandler) throws IOException {
		if (dataHandler == null) {
			return;
		}
		Object source = dataHandler.getDataSource();
		if (source instanceof Closeable) {
			((Closeable) source).close();
			return;
		}
		try (InputStream in = dataHandler.getInputStream()) {
			// opened only to be closed
		}
	}
}
