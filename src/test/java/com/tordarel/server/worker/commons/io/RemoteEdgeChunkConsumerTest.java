package com.tordarel.server.worker.commons.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;

/**
 * The consumer of a remote edge, against a local HTTP server that plays the source side.
 */
public class RemoteEdgeChunkConsumerTest {

	/** The source side serves the end of data once and releases the edge then, as after a job whose edge carried no records. */
	@Test
	public void endOfDataAtTheFirstFetchEndsTheEdge() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes a free port; a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/edge", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Only the first request gets X-No-More-Data; any later one would find the edge
			// released.
			exchange.getResponseHeaders().add(requests.incrementAndGet() == 1 ? "X-No-More-Data" : "X-Edge-Not-Found", "true");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/edge");
			RemoteEdgeChunkConsumer consumer = new RemoteEdgeChunkConsumer(HttpClients.createDefault(), url, "token",
					new WorkerEdgeId("node01", 1, "node02", 2, "Edge0"), 5000, 5000, 5000, 5000);

			assertNull(consumer.fetchChunk());
			// Answered from the consumer's own state, as the request count of 1 shows.
			assertNull(consumer.fetchChunk());
			assertEquals(1, requests.get());
			consumer.close();
		} finally {
			server.stop(0);
		}
	}
}
