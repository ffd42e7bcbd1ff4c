package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.FetchJndiTreeFault_Exception;
import com.tordarel.server.api.webservice.generated.JndiTreeNode;

/** fetchJndiTree's arguments (starting context, sandbox, job) reach the facade in their places. */
public class SoapJndiTreeTest {

	@Test
	public void treeOfTheExamplesSandbox() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			// Passes whether or not a JNDI provider exists. Only a sandbox lookup failure is
			// rejected.
			JndiTreeNode tree = ws.fetchJndiTree(token, "java:comp/env", "Examples", "graph/SubgraphsSimplifyingGraph.grf");
			assertNotNull(tree);
		} catch (FetchJndiTreeFault_Exception e) {
			// no JNDI provider here: the JNDI code's own error, not a sandbox named after the context
			assertFalse(e.getMessage(), e.getMessage().contains("not found"));
		}
	}

	@Test
	public void noSandboxIsRefusedAsSuch() {
		CloverServerWS ws = SoapCalls.service();
		try {
			// If no fault is thrown, control falls through to the AssertionError after the catch.
			ws.fetchJndiTree(SoapCalls.login(ws), "java:comp/env", null, null);
		} catch (FetchJndiTreeFault_Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Sandbox 'null' not found"));
			return;
		}
		throw new AssertionError("a tree without a sandbox");
	}
}
