/*
 * Checks the REST v1 cluster endpoints and two conversions of node data that need no request.
 * setUp runs once per class: it builds the controller with the clusterService bean taken through
 * RestApi, wraps it in MockMvc and opens the admin session that every request carries. The listing
 * test reads the node id from the list and then fetches that node by it, so no node id is fixed in
 * the test. The last two tests build a NodeInfo by hand, once to map a ready node without a worker
 * onto both generated status enums and once to sum the workers' JVM loads.
 */
package com.tordarel.server.api.rest.it;

import static com.tordarel.server.api.rest.it.RestApi.call;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordarel.server.api.rest.v1.ClusterApiController;
import com.tordarel.server.api.rest.generated.v1.model.ClusterNodeStatus;
import com.tordarel.server.api.rest.v1.cluster.ClusterNodesService;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.worker.WorkerStatus;

/** REST v1 cluster: the standalone server is one READY node. */
public class ClusterApiTest {

	private static MockMvc mvc;
	private static MockHttpSession admin;

	@BeforeClass
	public static void setUp() {
		// The controller is built here and not taken from the context, so the cluster service is
		// the only collaborator it is given.
		ClusterApiController controller = new ClusterApiController();
		controller.setClusterService(RestApi.bean("clusterService", ClusterNodesService.class));
		mvc = RestApi.mvc(controller);
		admin = RestApi.admin();
	}

	@Test
	public void listsAndGetsTheOnlyNode() throws Exception {
		// call is given the status it must answer, 200, and returns the parsed JSON body; one item
		// matches the single node of the standalone server.
		JsonNode nodes = call(mvc, get("/cluster/nodes").session(admin), 200);
		assertEquals(1, nodes.get("@totalItems").asInt());
		String nodeId = nodes.get("members").get(0).get("nodeId").asText();

		JsonNode node = call(mvc, get("/cluster/nodes/" + nodeId).session(admin), 200);
		assertEquals(nodeId, node.get("nodeId").asText());
		assertEquals("READY", node.get("status").asText());
	}

	@Test
	public void unknownNodeIsNotFound() throws Exception {
		// The 404 body's message repeats the requested id word for word.
		assertEquals("Node with id no-such-node was not found",
				call(mvc, get("/cluster/nodes/no-such-node").session(admin), 404).get("message").asText());
	}

	/** a ready node whose worker is not available (e.g. while it restarts) has a status REST and SOAP describe the node with */
	@Test
	public void readyNodeWithoutWorkerHasAnApiStatus() {
		NodeStatus status = new NodeStatus();
		status.setStatus(NodeStatus.Status.READY);
		NodeInfo info = new NodeInfo("node01", false, true);
		info.setWorkerEnabled(true);
		info.setNoAvailableWorker(true);
		NodeInfoHolder holder = new NodeInfoHolder();
		holder.setNodeStatus(status);
		holder.setSyncInfo(info);

		// The one string from getNodeStatusWithWorker must be accepted by fromValue of both the
		// REST and the SOAP generated enum, and both must give NO_WORKER.
		assertEquals(ClusterNodeStatus.NO_WORKER, ClusterNodeStatus.fromValue(holder.getNodeStatusWithWorker()));
		assertEquals(com.tordarel.server.api.webservice.generated.ClusterNodeStatus.NO_WORKER,
				com.tordarel.server.api.webservice.generated.ClusterNodeStatus.fromValue(holder.getNodeStatusWithWorker()));
	}

	/** the workers' JVM loads of a node add up beyond what a byte holds */
	@Test
	public void workersJvmLoadIsTheSumOfTheWorkersLoads() {
		NodeInfo info = new NodeInfo("node01", false, true);
		List<WorkerStatus> statuses = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			WorkerStatus worker = new WorkerStatus(i, "worker" + i);
			// Each of the three workers reports 50, so the sum is 3 × 50 = 150, above the byte
			// maximum of 127; getWorkersJvmLoad must add them in a wider type to return 150.
			worker.setJvmLoad((byte) 50);
			statuses.add(worker);
		}
		info.setWorkerStatus(statuses);

		assertEquals(150, info.getWorkersJvmLoad());
	}
}
