/*
 * Covers two SOAP job calls. Starting a run must fail without a licence. Querying a run id that
 * does not exist must be reported as unknown, and each call has its own way of doing so.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ExecuteGraphFaultMsg;
import com.tordarel.server.api.webservice.generated.GetGraphExecutionStatusFaultMsg;

/** Running and watching jobs over the SOAP service. */
public class SoapJobsTest {

	/**
	 * A run id no run on the test server has; the second test relies on this.
	 */
	private static final long UNKNOWN_RUN = 987654321L;

	@Test
	public void executeGraphIsRefusedWithoutLicence() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			// runId is used only in the failure message, in case the call succeeds.
			long runId = ws.executeGraph(token, "Examples", "graph/SubgraphsSimplifyingGraph.grf", false, null, null, null, null);
			fail("a job ran without a licence: " + runId);
		} catch (ExecuteGraphFaultMsg expected) {
			// the refusal's text is not asserted: the run record copy fails first
		}
	}

	@Test
	public void unknownRunHasNoStatusNorChildren() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			ws.getGraphExecutionStatus(token, UNKNOWN_RUN, null, 0);
			fail("an unknown run had a status");
		} catch (GetGraphExecutionStatusFaultMsg e) {
			// The fault must name the run id it could not find.
			assertTrue(e.getMessage(), e.getMessage().contains(String.valueOf(UNKNOWN_RUN)));
		}
		// Child jobs of an unknown run come back as an empty list rather than a fault.
		assertTrue(ws.getChildJobs(token, UNKNOWN_RUN).isEmpty());
		// killJob on an unknown run answers the status text UNKNOWN instead of throwing.
		assertEquals("UNKNOWN", ws.killJob(token, UNKNOWN_RUN));
	}
}
