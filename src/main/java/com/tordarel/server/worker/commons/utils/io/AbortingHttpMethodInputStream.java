package com.tordarel.server.worker.commons.utils.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public class AbortingHttpMethodInputStream extends HttpMethodInputStream {
	public AbortingHttpMethodInputStream(InputStream in, HttpRequestBase method, CloseableHttpClient client) {
		super(in, method, client);
	}

	/**
	 * Aborts the request instead of closing the underlying stream,
	 * then releases the connection and closes the client.
	 */
	@Override
	public void close() throws IOException {
		try {
			// Aborting drops the connection without draining the rest of the response body. Any
			// RuntimeException is rethrown as an IOException, because that is what close()
			// declares.
			method.abort();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			// Release and client close run even if abort fails, so the connection and client are
			// not leaked.
			method.releaseConnection();
			client.close();
		}
	}
}
