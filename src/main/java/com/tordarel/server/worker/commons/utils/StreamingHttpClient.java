package com.tordarel.server.worker.commons.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Fetches a stream from a server: the parameters are sent as a form POST and the response body
 * is returned as a stream, read while it arrives. Closing the stream ends the connection.
 */
public class StreamingHttpClient {

	private final URL url;

	private final Properties parameters;

	/**
	 * Both timeouts default to 0, which lets connecting and reading wait without limit.
	 */
	private int connectTimeout = 0;

	private int readTimeout = 0;

	public StreamingHttpClient(URL url, Properties parameters) {
		if (url == null) {
			throw new NullPointerException("url");
		}
		this.url = url;
		// Null parameters give an empty request body.
		this.parameters = parameters != null ? parameters : new Properties();
	}

	public StreamingHttpClient(String url, Properties parameters) throws IOException {
		this(new URL(url), parameters);
	}

	/**
	 * Sends the request and returns the response body.
	 * 
	 * @throws IOException when the request fails or the server answers with an error status
	 */
	public InputStream getInputStream() throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		final byte[] body = encodeParameters().getBytes(StandardCharsets.UTF_8);
		// The length must be set before getOutputStream. The body is then sent with that
		// Content-Length instead of being buffered by the connection.
		connection.setFixedLengthStreamingMode(body.length);
		// The output stream is closed before the response code is read, so the whole body has been
		// sent when the status is awaited.
		try (OutputStream os = connection.getOutputStream()) {
			os.write(body);
		}
		// Any status outside 200..299 is an error, redirects included. For example, a 302 status
		// is thrown as an IOException.
		final int status = connection.getResponseCode();
		if (status < 200 || status >= 300) {
			String message = connection.getResponseMessage();
			// On failure the caller gets no stream to close, so the connection is released here.
			connection.disconnect();
			throw new IOException("Request to " + url + " failed: " + status + " " + message);
		}
		// The returned stream owns the connection. Until the caller closes it, the connection
		// stays open.
		return new FilterInputStream(connection.getInputStream()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					// This runs in finally, so the connection is released even when closing the
					// body stream throws.
					connection.disconnect();
				}
			}
		};
	}

	private String encodeParameters() throws IOException {
		StringBuilder sb = new StringBuilder();
		// Only entries whose key and value are both strings are sent, defaults included.
		// Properties gives no order, so the pairs may come in any order. Example: {a=1, b=x y}
		// gives "a=1&b=x+y" or "b=x+y&a=1".
		for (String name : parameters.stringPropertyNames()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(parameters.getProperty(name), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * @param connectTimeout connection timeout in milliseconds, 0 for none
	 */
	public StreamingHttpClient setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * @param readTimeout read timeout in milliseconds, 0 for none
	 */
	public StreamingHttpClient setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
}
