/*
 * Wraps a response body stream so that closing it also releases the request's connection and
 * closes the HTTP client that produced it.
 */
package com.tordarel.server.worker.commons.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpMethodInputStream extends FilterInputStream {

	protected final HttpRequestBase method;
	protected final CloseableHttpClient client;
	
	public HttpMethodInputStream(InputStream in, HttpRequestBase method, CloseableHttpClient client) {
		super(in);
		
		Objects.requireNonNull(method, "method is null");
		Objects.requireNonNull(client, "client is null");
		
		this.method = method;
		this.client = client;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Runs in finally, so the connection is released and the client closed even when
			// closing the wrapped stream throws.
			method.releaseConnection();
			client.close();
		}
	}
}
