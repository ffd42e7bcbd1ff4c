package com.tordarel.server.worker;

import static org.junit.Assert.assertEquals;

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
		Response<PropagationResponse> response = facade.getPropagationMetadata(TestServer.login(), "Examples", "graph/SubgraphsSimplifyingGraph.grf");

		assertEquals(null, response.getBean().getError());
		assertEquals("Greeting", response.getBean().getResult().getEdges().get("Edge0").getMetadataId());
		assertEquals("StampedGreeting", response.getBean().getResult().getEdges().get("Edge1").getMetadataId());
		assertEquals(WorkerState.RUNNING, TestServer.bean(WorkerManager.BEAN_NAME, WorkerManager.class).getWorkerState().getState());
	}
}
