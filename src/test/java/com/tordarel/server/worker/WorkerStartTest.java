package com.tordarel.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;
import com.tordarel.server.worker.manager.WorkerManager;

/**
 * The worker process starts with the server's own start (Tomcat and the worker program from the
 * built part of the web application) and answers the Job Inspector's metadata propagation, which
 * the server hands to it through its API. Runs in a test JVM of its own that asks for one worker
 * (surefire execution "worker"); the other tests run jobs in the server's JVM.
 */
public class WorkerStartTest {

	@Test
	public void workerStartsWithTheServerAndAnswersMetadataPropagation() throws Exception {
		ServerFacadeInternal facade = TestServer.bean("serverFacade", ServerFacadeInternal.class);
		// An error text from the worker fails the first assertion before any edge is read.
		Response<PropagationResponse> response = facade.getPropagationMetadata(TestServer.login(), "Examples", "graph/SubgraphsSimplifyingGraph.grf");

		assertEquals(null, response.getBean().getError());
		assertEquals("Greeting", response.getBean().getResult().getEdges().get("Edge0").getMetadataId());
		assertEquals("StampedGreeting", response.getBean().getResult().getEdges().get("Edge1").getMetadataId());
		// Checked after the call, so the worker was running when it answered.
		assertEquals(WorkerState.RUNNING, TestServer.bean(WorkerManager.BEAN_NAME, WorkerManager.class).getWorkerState().getState());
	}

	/** The worker's thread dump (GUI's actionWorkerThreadDump) is read by JMX from the worker's JVM, after the file's header. */
	@Test
	public void workerThreadDumpComesFromTheWorkersJvm() throws Exception {
		WorkerManager workers = TestServer.bean(WorkerManager.BEAN_NAME, WorkerManager.class);
		// Waits at most 120 × 500 ms = 60 s for RUNNING, then goes on and lets the response
		// assertion fail.
		for (int i = 0; i < 120 && workers.getWorkerState().getState() != WorkerState.RUNNING; i++) {
			Thread.sleep(500);
		}
		File dump = File.createTempFile("worker-thread-dump", ".log");
		// The header is written first; the dump must be appended after it.
		Files.write(dump.toPath(), "header\n".getBytes(StandardCharsets.UTF_8));
		Response<Object> response = TestServer.facade().saveWorkerThreadDump(TestServer.login(), dump);

		assertTrue(response.toStringComplete(), response.isOk());
		String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
		// A frame of WorkerApplication.main shows that the dump came from the worker's JVM, not
		// the server's.
		assertTrue(text, text.startsWith("header\n") && text.contains("at com.tordarel.server.worker.WorkerApplication.main("));
	}
}
