/*
 * Pulls a remote edge's data one chunk per HTTP POST, sending the sequence number of the chunk it
 * wants. The first fetchChunk call runs a handshake that retries while the server reports the edge
 * as not found, bounded by the handshake timeout; later calls fetch directly. doFetchChunk turns
 * flag headers on a 200 response into exceptions or end of data, and otherwise reads exactly the
 * announced number of bytes, through LZ4 decompression when the response is encoded that way. A
 * null result marks end of data, after which every call returns null; close aborts any in-flight
 * request and closes the client.
 */
package com.tordarel.server.worker.commons.io;

import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.exception.EdgeNotFoundException;
import com.tordarel.server.worker.commons.exception.JobNotFoundException;
import com.tordarel.server.worker.commons.exception.RemoteEdgeException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.NotThreadSafe;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.jetel.util.LZ4Provider;

/**
 * A consumer of data from remote edge chunk producer. This chunk consumer is transient - each chunk is retained only
 * for duration of consumer's {@link #fetchChunk()} method (the byte array returned) and then it can be promptly
 * discarded without need for keeping all of them accessible.
 */
@NotThreadSafe
public class RemoteEdgeChunkConsumer {

	private final static Logger log = Logger.getLogger(RemoteEdgeChunkConsumer.class);

	/**
	 * Caps the first allocation, so a large announced chunk length does not reserve its full size
	 * before any bytes arrive; the array then doubles as data is read.
	 */
	private static final int INITIAL_CHUNK_CAPACITY = 64 * 1024;

	private final WorkerEdgeId edgeId;
	private final HttpClient client;
	private final URL servletUrl;
	private final String sessionToken;
	private final RequestConfig requestConfig;
	private final int fetchTimeoutMillis;
	private final int handshakeTimeoutMillis;

	/**
	 * Sent with every request and advanced only after a non-null chunk, so a fetch that throws
	 * asks for the same chunk again on the next call.
	 */
	private long chunkSeqNo;
	/**
	 * Kept so close can abort a blocked request and so a failed read can abort its connection.
	 */
	private HttpRequestBase currentRequest;
	private boolean noMoreData;
	private boolean closed;
	private boolean handshakeFinished;
	/**
	 * Started on the first handshake attempt and never reset, so the handshake timeout counts
	 * total time across calls even when an earlier call threw.
	 */
	private StopWatch handshakeStopwatch;

	private LZ4FastDecompressor decompressor;

	public RemoteEdgeChunkConsumer(HttpClient client, URL servletUrl, String sessionToken, WorkerEdgeId edgeId, int connectionTimeout,
			int socketTimeout, int fetchTimeout, int handshakeTimeout) {
		super();
		this.client = client;
		this.servletUrl = servletUrl;
		this.fetchTimeoutMillis = fetchTimeout;
		this.handshakeTimeoutMillis = handshakeTimeout;
		this.edgeId = edgeId;
		this.sessionToken = sessionToken;
		// The fetch timeout is checked only after the fields are assigned; it is the per-request
		// wait and must be positive.
		if (fetchTimeout <= 0) {
			throw new IllegalArgumentException("invalid fetch timeout");
		}

		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		// A non-positive socket or connect timeout leaves that setting at the RequestConfig
		// default.
		if (socketTimeout > 0) {
			requestConfigBuilder.setSocketTimeout(socketTimeout);
		}
		if (connectionTimeout > 0) {
			requestConfigBuilder.setConnectTimeout(connectionTimeout);
		}
		this.requestConfig = requestConfigBuilder.build();
	}

	public byte[] fetchChunk() throws IOException, TimeoutException {
		if (noMoreData || closed) {
			return null;
		}

		byte[] chunk = null;
		// Remaining handshake budget, reduced by the duration of each attempt that found no edge.
		int pollTimeout = handshakeTimeoutMillis;
		// first fetch chunk 0 to initiate Edge on server and thus also to handshake
		while (!handshakeFinished) {
			if (handshakeStopwatch == null) {
				handshakeStopwatch = new StopWatch();
				handshakeStopwatch.start();
			}
			if (handshakeStopwatch.getTime() > handshakeTimeoutMillis) {
				throw new RemoteEdgeException("Timeout exceeded while awaiting remote edge " + edgeId
						+ " initialization (cluster.edge.handshakeTimeout)");
			}
			// With a 30000 ms handshake and a 5000 ms fetch timeout, each attempt waits 5000 ms;
			// once failed attempts have used 28000 ms, the next one asks for only 2000 ms.
			int timeout = Math.min(pollTimeout, fetchTimeoutMillis);
			StopWatch attemptTime = new StopWatch();
			attemptTime.start();
			try {
				chunk = doFetchChunk(timeout);
				handshakeFinished = true;
				// End of data on the very first fetch means the edge produced nothing.
				if (chunk == null) {
					this.noMoreData = true;
					return null;
				}
			} catch (EdgeNotFoundException e) {
				// potentially recoverable problem - only until handshakeTimeout not exceeded
				pollTimeout -= attemptTime.getTime();
				if (log.isDebugEnabled()) {
					log.debug("Remote side of " + edgeId + " is not available, " + pollTimeout + " ms remain");
				}
			} catch (TimeoutException e) {
				// A server-side wait timeout means the edge exists, so the handshake counts as
				// done and the next call goes straight to a regular fetch.
				handshakeFinished = true;
				throw e;
			}
		}
		// now we should have properly initialized edge on server and we may fetch data nonstop
		if (chunk == null) {
			// Reached only when the handshake finished on an earlier call; a handshake in this
			// call either yields a chunk or has already returned or thrown.
			try {
				chunk = doFetchChunk(fetchTimeoutMillis);					
			} catch (EdgeNotFoundException e) {
				if (handshakeFinished) {
					// we finished handshake so edge should exist, record it state
					throw new RemoteEdgeException("Remote edge " + edgeId + " is not available - source job may be not running anymore");
				} else {
					throw new RemoteEdgeException("Remote edge " + edgeId + " is not available - source job may be not initialized yet");
				}
			}
		}
		
		if (chunk != null) {
			// Advancing only on success keeps the requested number in step with the chunks
			// actually received.
			chunkSeqNo++;
		} else {
			this.noMoreData = true;
		}
		return chunk;
	}

	/**
	 * The flag is set first so later fetchChunk calls return null; the client is closed even if
	 * aborting the request throws.
	 */
	public void close() throws IOException {
		if (!closed) {
			this.closed = true;
			try {
				HttpRequestBase request = this.currentRequest;
				if (request != null) {
					request.abort();
				}
			} finally {
				if (this.client instanceof Closeable) {
					IOUtils.closeQuietly((Closeable) this.client);
				}
			}
		}
	}

	private byte[] doFetchChunk(int timeoutMillis) throws IOException, TimeoutException, JobNotFoundException, EdgeNotFoundException {
		HttpResponse response = null;
		try {
			currentRequest = createRequest(timeoutMillis);
			response = client.execute(currentRequest);
			StatusLine status = response.getStatusLine();
			// Any non-200 status is an error; the server reports edge states as headers on 200
			// responses, checked in a fixed order where the first match wins.
			if (status.getStatusCode() == 200) {
				if (response.getFirstHeader("X-Job-Not-Found") != null) {
					throw new JobNotFoundException("Could not found remote job #" + edgeId.getSourceRunId());
				} else if (response.getFirstHeader("X-Edge-Not-Found") != null) {
					throw new EdgeNotFoundException("Could not found remotely " + edgeId);
				} else if (response.getFirstHeader("X-Timeout-Exceeded") != null) {
					throw new TimeoutException("Timeout exceeded while awaiting data");
				} else if (response.getFirstHeader("X-Missing-Chunk") != null) {
					throw new RemoteEdgeException("Invalid data stream - chunk missing");
				} else if (response.getFirstHeader("X-No-More-Data") != null) {
					// signal EOF
					return null;
				} else {
					Header header = response.getFirstHeader("X-Chunk-Length");
					if (header != null) {
						// optimization - reading into exactly sized byte array without intermediate output buffer 
						int contentLength = Integer.parseInt(header.getValue());
						if (contentLength < 0) {
							throw new RemoteEdgeException("Invalid chunk length received: " + contentLength);
						}
						// the array grows with the data actually received, up to the announced length
						byte[] chunk = new byte[Math.min(contentLength, INITIAL_CHUNK_CAPACITY)];
						InputStream is = getContentInputStream(response);
						try {
							int readTotal = 0;
							// read data until whole buffer filled or EOF signaled
							while (readTotal < contentLength) {
								if (readTotal == chunk.length) {
									// The long multiplication keeps the doubling from overflowing
									// int before it is capped at the announced length.
									chunk = Arrays.copyOf(chunk, (int) Math.min((long) chunk.length * 2, contentLength));
								}
								int read = is.read(chunk, readTotal, chunk.length - readTotal);
								// A stream that ends early leaves readTotal short of the announced
								// length, which is reported as a corrupted chunk below.
								if (read < 0) {
									break;
								}
								readTotal += read;
							}
							// input stream should be exhausted, otherwise connection may be in corrupted state
							is.close();
							if (readTotal == contentLength) {
								return chunk;
							} else {
								throw new IOException("Corrupted data chunk received");
							}
						} catch (IOException e) {
							// Aborting on any read failure drops the connection so a half-read
							// response is not reused.
							currentRequest.abort();
							throw e;
						}
					} else {
						throw new RemoteEdgeException("Unexpected response from server - no data nor EOF");
					}
				}
			} else {
				throw new RemoteEdgeException("Unexpected response from server: " + status.getStatusCode() + " " + status.getReasonPhrase());
			}
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} finally {
			// The response is closed quietly on every path, including the error paths above.
			if (response instanceof Closeable) {
				IOUtils.closeQuietly((Closeable) response);
			}
		}
	}

	public WorkerEdgeId getEdgeId() {
		return edgeId;
	}

	/**
	 * The timeout goes to the server as the chunkFetchTimeout form parameter, which is separate
	 * from the socket timeout in requestConfig.
	 */
	private HttpPost createRequest(int fetchTimeout) throws UnsupportedEncodingException, URISyntaxException {
		HttpPost post = new HttpPost(servletUrl.toURI());
		post.setConfig(requestConfig);
		// Offers LZ4 so the server may compress the body; getContentInputStream decides from the
		// Content-Encoding header of the response.
		post.setHeader("Accept-Encoding", "lz4");
		
		List<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sessionToken", sessionToken));
		params.add(new BasicNameValuePair("sourceNodeId", edgeId.getSourceNodeId()));
		params.add(new BasicNameValuePair("targetNodeId", edgeId.getTargetNodeId()));
		params.add(new BasicNameValuePair("sourceRunId", Long.toString(edgeId.getSourceRunId())));
		params.add(new BasicNameValuePair("targetRunId", Long.toString(edgeId.getTargetRunId())));
		params.add(new BasicNameValuePair("edgeId", edgeId.getEdgeId()));
		params.add(new BasicNameValuePair("chunkSeqNo", Long.toString(this.chunkSeqNo)));
		params.add(new BasicNameValuePair("chunkFetchTimeout", Long.toString(fetchTimeout)));
		post.setEntity(new UrlEncodedFormEntity(params));

		return post;
	}

	private InputStream getContentInputStream(HttpResponse response) throws IOException {
		// will return decompressed stream if HTTP response has LZ4 block compression
		InputStream is = response.getEntity().getContent();
		Header contentEnc = response.getFirstHeader("Content-Encoding");
		// The header match is case-insensitive and by substring; the decompressor is created once
		// and reused for later responses.
		if (contentEnc != null && contentEnc.getValue() != null && contentEnc.getValue().toLowerCase().contains("lz4")) {
			if (decompressor == null) {
				decompressor = LZ4Provider.fastestInstance().fastDecompressor();
			}
			is = new LZ4BlockInputStream(is, decompressor);
		}
		return is;
	}

}
