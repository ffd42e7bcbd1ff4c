package com.tordarel.server.api.simplehttp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.simplehttp.ClusterStatusOperation;
import com.tordarel.server.api.simplehttp.ExportServerConfigOperation;
import com.tordarel.server.api.simplehttp.GraphExecutionsHistoryOperation;
import com.tordarel.server.api.simplehttp.ServerJobsOperation;
import com.tordarel.server.api.simplehttp.TimelineOperation;

/**
 * F1, F3, F4 and F5: job, server, configuration and timeline operations of the simple HTTP API as
 * the servlet hands them on.
 */
public class SimpleHttpServerOperationsTest {

	@Test
	public void noJobRunsAndHistoryListsRunIds() throws Exception {
		String token = TestServer.login();
		MockHttpServletResponse jobs = HttpApiCalls.handle(new ServerJobsOperation(HttpApiCalls.webContext()), token);
		assertEquals("", jobs.getContentAsString());

		MockHttpServletResponse history = HttpApiCalls.handle(new GraphExecutionsHistoryOperation(HttpApiCalls.webContext()), token);
		assertEquals(200, history.getStatus());
		for (String line : history.getContentAsString().split("\n")) {
			assertTrue(line, line.isEmpty() || line.matches("\\d+"));
		}
	}

	@Test
	public void clusterStatusShowsThisNodeReady() throws Exception {
		MockHttpServletResponse status = HttpApiCalls.handle(new ClusterStatusOperation(HttpApiCalls.webContext()), TestServer.login());
		String line = status.getContentAsString().trim();
		assertTrue(line, line.startsWith(TestServer.facade().getNodeId() + "|"));
		assertTrue(line, line.endsWith("|READY"));
	}

	@Test
	public void exportOfUsersHoldsTheAdministrator() throws Exception {
		MockHttpServletResponse export = HttpApiCalls.handle(new ExportServerConfigOperation(HttpApiCalls.webContext()), TestServer.login(), "include", "users");
		assertTrue(export.getContentType(), export.getContentType().startsWith("text/xml"));
		String xml = export.getContentAsString();
		assertTrue(xml, xml.contains("<cs:username>clover</cs:username>"));
		assertTrue(xml, xml.contains("<cs:sandboxes/>"));
	}

	@Test
	public void timelineShowsTheServerStart() throws Exception {
		MockHttpServletResponse timeline = HttpApiCalls.handle(new TimelineOperation(HttpApiCalls.webContext()), TestServer.login(),
				"from", "2000-01-01 00:00");
		String content = timeline.getContentAsString();
		assertTrue(content, content.contains("status:\"READY\"") && content.contains("group:\"server\""));
	}
}
