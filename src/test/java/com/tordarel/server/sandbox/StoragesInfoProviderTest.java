/*
 * Checks that a sandbox location counts as local only when its node id matches the node id set on
 * the cluster gatherer that the provider is given.
 */
package com.tordarel.server.sandbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.persistent.SandboxLocation;

import org.junit.Test;

public class StoragesInfoProviderTest {

	private static SandboxLocation locationOn(String nodeId) {
		SandboxLocation location = new SandboxLocation();
		location.setNodeId(nodeId);
		return location;
	}

	@Test
	public void onlyALocationOfThisNodeIsLocal() {
		ClusterInfoGatherer gatherer = new ClusterInfoGatherer();
		gatherer.setNodeId("node1");
		StoragesInfoProvider provider = new StoragesInfoProvider();
		provider.setClusterInfoGatherer(gatherer);

		assertTrue(provider.isLocalLocation(locationOn("node1")));
		// "1" is a suffix of "node1" and is still not local, so the whole id must match.
		assertFalse(provider.isLocalLocation(locationOn("1")));
	}
}
