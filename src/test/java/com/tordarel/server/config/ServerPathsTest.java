package com.tordarel.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.ServerTempSpace;

/**
 * Where the server puts its files and how it reads its settings: temp spaces and job
 * logs under the server's home, the CPU-load check, the Data Catalog repository.
 */
public class ServerPathsTest {

	private static ServerTempSpace createTempSpace(String name) {
		ServerTempSpace tempSpace = new ServerTempSpace();
		// The path keeps the ${clover.home} placeholder; the tests below expect it to resolve to
		// the test server's home.
		tempSpace.setPath("${clover.home}/tempspaces/" + name);
		// This node's id, so the temp space belongs to the node the test runs on.
		tempSpace.setNodeId(TestServer.bean("clusterInfoGatherer", ClusterInfoGatherer.class).getNodeId());
		assertTrue(TestServer.facade().createTempSpace(TestServer.login(), tempSpace).getBean());
		return tempSpace;
	}

	@Test
	public void newTempSpaceDirectoryIsUnderTheServerHome() {
		createTempSpace("paths-created");
		assertTrue(new File(TestServer.home(), "tempspaces/paths-created").isDirectory());
	}

	@Test
	public void jobLogLiesInTheGraphFolderOfTheServerLogs() {
		RunRecord run = new RunRecord();
		// With id 7 the log path is logs/graph/log_7.log under the server's home.
		run.setId(7);
		String location = TestServer.bean("runRecordHelper", RunRecordManager.class).getLogLocation(run);
		assertEquals(new File(TestServer.home(), "logs/graph/log_7.log").getPath(), location);
	}

	@Test
	public void cpuLoadDetectionStaysWorkingBetweenProbes() throws InterruptedException {
		JobQueue jobQueue = TestServer.bean("jobQueue", JobQueue.class);
		// the probe samples once a second; each look within 1.2 s must find the detection working
		for (int i = 0; i < 12; i++) {
			assertTrue("look " + i, jobQueue.isCpuLoadDetectionWorking());
			Thread.sleep(100);
		}
	}

	@Test
	public void dataCatalogWithoutLibrariesAnswersAnEmptyCatalog() {
		CatalogContent content = TestServer.bean("serverFacade", ServerFacadeInternal.class)
				.getDataCatalogContent(TestServer.login());
		assertNotNull(content);
		// Without libraries the list is empty, not null.
		assertTrue(content.getLibraries().toString(), content.getLibraries().isEmpty());
	}

	@Test
	public void createdTempSpaceAppearsInTheTempSpaceList() {
		createTempSpace("paths-listed");
		List<String> listed = TestServer.facade().getAllTempSpaces(TestServer.login()).stream()
				.map(TempSpaceInfo::getResolvedPath).collect(Collectors.toList());
		// The listed path is resolved: absolute and under the home, with no placeholder left.
		assertTrue(listed.toString(), listed.contains(new File(TestServer.home(), "tempspaces/paths-listed").getAbsolutePath()));
	}
}
