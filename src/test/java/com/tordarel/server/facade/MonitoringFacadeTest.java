/*
 * Reads monitoring data through the facade with a token from TestServer.login. The tests check
 * that listings match their counts, that this node reports READY and healthy, and that creating a
 * temp space makes its directory. An unknown token must throw.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Node status, run records and temp spaces through the facade.
 */
public class MonitoringFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	@Test
	public void nodeStatusHistoryShowsTheNodeReady() {
		String token = TestServer.login();
		// The local status must belong to the same node id that the facade reports.
		assertEquals(facade.getNodeId(), facade.getLocalInternalStatus().getClusterNodeId());
		// Offset 0 and count -1 must return every matching status, because the assertion below
		// compares the list size with the total count.
		List<NodeStatus> statuses = facade.findNodeStatuses(token, new NodeStatusFilter(), null, 0, -1);
		assertEquals(facade.findNodeStatusesCount(token, new NodeStatusFilter()), statuses.size());
		assertTrue(statuses.toString(), statuses.stream()
				.anyMatch(s -> facade.getNodeId().equals(s.getNodeId()) && "READY".equals(String.valueOf(s.getStatus()))));
		assertTrue(facade.isNodeHealthy().getBean());
	}

	@Test
	public void runRecordListMatchesItsCount() {
		String token = TestServer.login();
		List<RunRecord> runs = facade.findRunRecords(token, new RunRecordFilter(), null, 0, -1);
		assertEquals(facade.findRunRecordsCount(token, new RunRecordFilter()), runs.size());
	}

	@Test
	public void tempSpaceCreatedWithItsDirectory() {
		String token = TestServer.login();
		// The directory does not exist beforehand under the test server home, so creating the temp
		// space must also create it.
		File dir = new File(TestServer.home(), "facade-temp");
		ServerTempSpace space = new ServerTempSpace();
		space.setNodeId(facade.getNodeId());
		space.setPath(dir.getAbsolutePath());
		Response<Boolean> created = facade.createTempSpace(token, space);
		// Both the response state and its Boolean bean must show success.
		assertTrue(created.toString(), created.isOk() && created.getBean());
		assertTrue(dir.isDirectory());
	}

	@Test
	public void invalidTokenRefused() {
		try {
			// Refused with an exception, before any filtering.
			facade.findNodeStatuses("no-such-token", new NodeStatusFilter(), null, 0, -1);
			fail("an invalid session token must be refused");
		} catch (CloverSecurityException expected) {
		}
	}
}
