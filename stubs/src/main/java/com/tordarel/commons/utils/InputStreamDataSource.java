/*
 * Stand-in for the shared commons library's InputStreamDataSource: a read-only DataSource over an
 * input stream (for streamed attachments).
 */
package com.tordarel.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource returning the same stream on every getInputStream call, so callers share
 * its read position.
 */
public class InputStreamDataSource implements DataSource {

	private final String name;
	private final InputStream inputStream;
	private final String contentType;

	public InputStreamDataSource(String name, InputStream inputStream) {
		this(name, inputStream, "application/octet-stream");
	}

	public InputStreamDataSource(String name, InputStream inputStream, String contentType) {
		this.name = name;
		this.inputStream = inputStream;
		this.contentType = contentType;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("Read-only data source " + name);
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return name;
	}
}
