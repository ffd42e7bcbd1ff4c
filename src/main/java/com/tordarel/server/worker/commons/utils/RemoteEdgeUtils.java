package com.tordarel.server.worker.commons.utils;

import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.exception.EdgeNotFoundException;
import com.tordarel.server.worker.commons.exception.JobNotFoundException;
import com.tordarel.server.worker.commons.exception.RemoteEdgeException;
import com.tordarel.server.worker.commons.io.Chunk;
import com.tordarel.server.worker.commons.io.ChunkIterator;
import com.tordarel.server.worker.commons.io.RemoteEdgeChunkConsumer;
import com.tordarel.server.worker.commons.io.RemoteEdgeInputStream;
import com.tordarel.server.worker.commons.io.RemoteEdgeOutputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jpountz.lz4.LZ4BlockOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;

/**
 * Both ends of remote edges, the edges between parts of a job running on different cluster nodes.
 * <p>
 * The writing end is a {@link RemoteEdgeOutputStream} registered with the source job; its data is
 * cut into numbered chunks. The reading node pulls the chunks one by one over HTTP with a
 * {@link RemoteEdgeChunkConsumer}; {@link #provideData} answers these requests on the source node.
 * A request names the edge and the sequence number of the chunk wanted (the number of chunks
 * received so far), so a lost response is answered again by requesting the same number. The state
 * is told to the consumer by marker headers: {@code X-Job-Not-Found}, {@code X-Edge-Not-Found},
 * {@code X-Timeout-Exceeded}, {@code X-Missing-Chunk}, {@code X-No-More-Data}, or
 * {@code X-Chunk-Length} with the chunk data (LZ4 block compressed when the consumer accepts it).
 */
public final class RemoteEdgeUtils {

	private static final Logger log = Logger.getLogger(RemoteEdgeUtils.class);

	/** pause between checks whether a remote edge has been registered by its job */
	private static final long EDGE_POLL_MILLIS = 50;

	private RemoteEdgeUtils() {
	}

	/**
	 * Gives the chunk iterator of a remote edge of a job running on this node.
	 */
	public interface ChunkIteratorProvider extends Serializable {

		/**
		 * Waits up to the timeout for the edge to be registered. provideData maps the two
		 * not-found exceptions to X-Job-Not-Found and X-Edge-Not-Found.
		 */
		ChunkIterator getRemoteEdgeChunkIterator(WorkerEdgeId edge, long timeout, TimeUnit timeoutUnit)
				throws JobNotFoundException, EdgeNotFoundException, InterruptedException;
	}

	/**
	 * Answers one chunk request of a remote edge consumer.
	 * 
	 * @param nodeId ID of this node; the edge must start here
	 */
	public static void provideData(HttpServletRequest request, HttpServletResponse response, String nodeId,
			ChunkIteratorProvider provider) throws IOException {
		// Missing or non-numeric parameters throw IllegalArgumentException before any status or
		// header is set.
		final WorkerEdgeId edgeId = new WorkerEdgeId(
				request.getParameter("sourceNodeId"),
				parseLong(request.getParameter("sourceRunId"), "sourceRunId"),
				request.getParameter("targetNodeId"),
				parseLong(request.getParameter("targetRunId"), "targetRunId"),
				request.getParameter("edgeId"));
		final long chunkSeqNo = parseLong(request.getParameter("chunkSeqNo"), "chunkSeqNo");
		final long timeoutMillis = parseLong(request.getParameter("chunkFetchTimeout"), "chunkFetchTimeout");

		// Every outcome goes out as status 200 with a marker header; the consumer treats any other
		// status as an unexpected response.
		response.setStatus(HttpServletResponse.SC_OK);
		// A null nodeId skips this check.
		if (nodeId != null && !nodeId.equals(edgeId.getSourceNodeId())) {
			log.warn("Remote edge " + edgeId + " requested from node " + nodeId + " where it does not start");
			response.setHeader("X-Edge-Not-Found", "true");
			return;
		}

		final ChunkIterator iterator;
		try {
			// The same timeout is spent twice, first waiting for the edge and then for the chunk.
			// A 5000 ms chunkFetchTimeout can therefore keep the request open for about 10000 ms.
			iterator = provider.getRemoteEdgeChunkIterator(edgeId, timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (JobNotFoundException e) {
			response.setHeader("X-Job-Not-Found", "true");
			return;
		} catch (EdgeNotFoundException e) {
			response.setHeader("X-Edge-Not-Found", "true");
			return;
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting to IOException, so the interrupt is
			// not lost for the caller.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for remote edge " + edgeId, e);
		}

		final Chunk chunk;
		try {
			chunk = findChunk(iterator, chunkSeqNo, timeoutMillis);
		} catch (TimeoutException e) {
			response.setHeader("X-Timeout-Exceeded", "true");
			return;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for data of remote edge " + edgeId, e);
		} catch (RemoteEdgeException e) {
			log.warn("Remote edge " + edgeId + ": " + e.getMessage());
			response.setHeader("X-Missing-Chunk", "true");
			return;
		}
		if (chunk == null) {
			response.setHeader("X-No-More-Data", "true");
			return;
		}

		// A chunk without data is sent as length 0, and the consumer returns an empty array for it
		// rather than null.
		final byte[] data = chunk.getData() != null ? chunk.getData() : new byte[0];
		// This is the uncompressed length, which the consumer compares with the decompressed bytes
		// it reads.
		response.setHeader("X-Chunk-Length", Integer.toString(data.length));
		response.setContentType("application/octet-stream");
		final String acceptEncoding = request.getHeader("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.toLowerCase().contains("lz4")) {
			response.setHeader("Content-Encoding", "lz4");
			LZ4BlockOutputStream os = new LZ4BlockOutputStream(response.getOutputStream());
			os.write(data);
			// finish() writes the last LZ4 block and the end mark without closing the servlet
			// stream.
			os.finish();
			os.flush();
		} else {
			// Content-Length is set only for uncompressed data, whose size is known before
			// writing.
			response.setContentLength(data.length);
			OutputStream os = response.getOutputStream();
			os.write(data);
			os.flush();
		}
	}

	/**
	 * Returns the chunk with the given sequence number: the current chunk when it is requested
	 * again, otherwise the next one, waiting for it at most the given time.
	 * 
	 * @return the chunk, or {@code null} at the end of data
	 * @throws RemoteEdgeException when the requested chunk is no longer (or not yet) available
	 */
	private static Chunk findChunk(ChunkIterator iterator, long chunkSeqNo, long timeoutMillis)
			throws InterruptedException, TimeoutException {
		// Locks the iterator so that a retry arriving while an earlier request for the same edge
		// still waits cannot advance it a second time.
		synchronized (iterator) {
			if (iterator.hasCurrent()) {
				final long current = iterator.currentChunk().getSequenceNumber();
				// A repeated request, after a lost response, gets the same chunk again.
				if (current == chunkSeqNo) {
					return iterator.currentChunk();
				}
				// Only the current chunk or the next one can be served. With current chunk 5,
				// requests for 3 or 7 fail.
				if (current + 1 != chunkSeqNo) {
					throw new RemoteEdgeException("Chunk " + chunkSeqNo + " requested, current chunk is " + current);
				}
			} else if (iterator.endReached()) {
				return null;
			} else if (chunkSeqNo != 0) {
				throw new RemoteEdgeException("Chunk " + chunkSeqNo + " requested before any chunk was produced");
			}
			// A false result is reported to the consumer as the end of data.
			if (iterator.next(timeoutMillis, TimeUnit.MILLISECONDS)) {
				return iterator.currentChunk();
			}
			return null;
		}
	}

	/**
	 * Gives the chunks of a remote edge written by a job on this node. The edge is registered by
	 * the job when it opens the edge's output, so this waits for it at most the given time.
	 * 
	 * @throws EdgeNotFoundException when the edge has not been registered in time
	 */
	public static ChunkIterator getRemoteEdgeChunkInterator(WorkerEdgeId edgeId, long timeout, TimeUnit unit,
			Map<WorkerEdgeId, RemoteEdgeOutputStream> outputStreams) throws EdgeNotFoundException, InterruptedException {
		// The deadline uses nanoTime, so changes to the wall clock neither shorten nor stretch the
		// wait.
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (true) {
			RemoteEdgeOutputStream stream;
			// Read under the map's monitor, the same lock used when registering a stream and when
			// closing all streams.
			synchronized (outputStreams) {
				stream = outputStreams.get(edgeId);
			}
			if (stream != null) {
				return stream.chunkIterator();
			}
			final long remaining = deadline - System.nanoTime();
			if (remaining <= 0) {
				throw new EdgeNotFoundException("Remote edge " + edgeId + " is not available");
			}
			// Sleeps at most the poll interval, never past the deadline, and at least 1 ms. With
			// 30 ms left it sleeps 30 ms; with 0.5 ms left it sleeps 1 ms.
			Thread.sleep(Math.max(1, Math.min(EDGE_POLL_MILLIS, TimeUnit.NANOSECONDS.toMillis(remaining))));
		}
	}

	/**
	 * Returns the writing end of a remote edge of a job, registering a new one with the job when
	 * the edge has none yet.
	 */
	public static RemoteEdgeOutputStream getRemoteEdgeOutputStream(Map<WorkerEdgeId, RemoteEdgeOutputStream> outputStreams,
			WorkerEdgeId edgeId, int chunkSize) {
		// Lookup and insert happen under one lock, so two callers for the same edge get the same
		// stream.
		synchronized (outputStreams) {
			RemoteEdgeOutputStream stream = outputStreams.get(edgeId);
			if (stream == null) {
				stream = new RemoteEdgeOutputStream(chunkSize);
				outputStreams.put(edgeId, stream);
			}
			return stream;
		}
	}

	/**
	 * Closes all writing ends of the remote edges of a job, so their readers get the end of data.
	 * Failures are logged and do not stop closing the others.
	 */
	public static void closeWriteEndpoints(Map<WorkerEdgeId, RemoteEdgeOutputStream> outputStreams) {
		closeAll(outputStreams);
	}

	/**
	 * Closes all reading ends of the remote edges of a job. Failures are logged and do not stop
	 * closing the others.
	 */
	public static void closeReadEndpoints(Map<WorkerEdgeId, RemoteEdgeInputStream> inputStreams) {
		closeAll(inputStreams);
	}

	private static void closeAll(Map<WorkerEdgeId, ? extends Closeable> streams) {
		if (streams == null) {
			return;
		}
		final List<Map.Entry<WorkerEdgeId, ? extends Closeable>> entries;
		synchronized (streams) {
			// Entries are copied under the lock and closed outside it, so a slow close does not
			// block registration or lookups.
			entries = new ArrayList<>(streams.entrySet());
		}
		for (Map.Entry<WorkerEdgeId, ? extends Closeable> entry : entries) {
			try {
				entry.getValue().close();
			} catch (IOException | RuntimeException e) {
				log.warn("Could not close remote edge " + entry.getKey(), e);
			}
		}
	}

	/**
	 * Creates the reading end of a remote edge: a consumer pulling the chunks of the edge from the
	 * servlet of the source node.
	 * 
	 * @param servletUrl URL of the remote edge servlet of the source node
	 * @param sessionToken token authenticating the requests
	 * @param connectTimeout connection timeout in milliseconds
	 * @param readTimeout socket read timeout in milliseconds
	 * @param chunkWaitTimeout how long the source node waits for the next chunk, in milliseconds
	 * @param handshakeTimeout how long to wait for the edge to come up on the source node
	 * @param disableCertificateValidation accept any server certificate and host name (HTTPS)
	 */
	public static RemoteEdgeChunkConsumer createRemoteEdgeDataConsumer(URL servletUrl, String sessionToken, WorkerEdgeId edgeId,
			int connectTimeout, int readTimeout, int chunkWaitTimeout, int handshakeTimeout, boolean disableCertificateValidation) {
		// The consumer asks for LZ4 itself; disabling content compression keeps the client's own
		// gzip and deflate handling out of the requests and responses.
		final HttpClientBuilder builder = HttpClientBuilder.create().disableContentCompression();
		if (disableCertificateValidation) {
			try {
				// This trust strategy accepts every certificate chain, and with the no-op host
				// name verifier the server's identity is not checked.
				SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
				builder.setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
			} catch (GeneralSecurityException e) {
				throw new RemoteEdgeException("Could not disable certificate validation for remote edge " + edgeId, e);
			}
		}
		final HttpClient client = builder.build();
		return new RemoteEdgeChunkConsumer(client, servletUrl, sessionToken, edgeId, connectTimeout, readTimeout,
				chunkWaitTimeout, handshakeTimeout);
	}

	private static long parseLong(String value, String name) {
		if (value == null) {
			throw new IllegalArgumentException("Missing request parameter " + name);
		}
		try {
			// Surrounding whitespace is allowed.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid request parameter " + name + ": " + value, e);
		}
	}
}
