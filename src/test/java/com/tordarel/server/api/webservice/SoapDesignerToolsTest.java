/*
 * Both tests log in through the SOAP service and run Designer checks against a graph in the
 * Examples sandbox. They expect empty results where nothing is wrong, and a fault for a data view
 * id the server does not hold.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.GetViewDataFaultMsg;

/** The Designer's validation and debugging calls over the SOAP service. */
public class SoapDesignerToolsTest {

	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	@Test
	public void bundledGraphPassesCheckConfigAndClasspathValidation() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// An empty list means check config found no problem in the bundled graph.
		assertTrue(ws.getCheckConfigResult(token, "Examples", GRAPH, null).isEmpty());
		// An empty list from validateClasspath likewise means the sandbox's classpath raised no
		// problem.
		assertTrue(ws.validateClasspath(token, "Examples").isEmpty());
	}

	@Test
	public void edgeDebugOfUnknownRunIsEmptyAndUnknownDataViewIsFault() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// A run id that no run has yields an empty edge list, not a fault.
		assertTrue(ws.getEdgeDebugInfoList(token, "Examples", GRAPH, 987654321L, null).isEmpty());
		try {
			ws.fetchDataView(token, "no-such-view", 10, 100);
			fail("an unknown data view was fetched");
		} catch (GetViewDataFaultMsg e) {
			// The exact server message for a missing view is asserted.
			assertEquals("Data is not available anymore.", e.getMessage());
		}
	}
}
