/*
 * Hands out run ids from a range of Integer.MAX_VALUE values reserved for this cluster node. init
 * must run after the cluster info gatherer is set: it derives the range from the node id and the
 * current time, then shifts the range while it overlaps ranges reported by other nodes. nextId
 * repeats the overlap check on every call and counts down through the range, wrapping back to its
 * top.
 */
package com.tordarel.server.authority;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.facade.api.resp.NodeInfo;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class TemporalRunIdGenerator {

	public static final String TEMPORAL_RUN_ID_GENERATOR_NAME = "temporalRunIdGenerator";

	static final Logger LOG = Logger.getLogger(TemporalRunIdGenerator.class);

	private ClusterInfoGatherer clusterInfoGatherer;

	private ClusterEventCreator clusterEventCreator;

	private long currentId = 0L;

	private long idStep = -1L;

	// upper boundary > any runId >= lower boundary
	private long upperBoundary = 0L;
	private long lowerBoundary = 0L;

	public synchronized long nextId() {
		checkConflicts();

		// Resets to the top when the current id is outside the range, which happens on the first
		// call (currentId is 0) and after a shift. With upper -6442450944, ids run from
		// -6442450945 down to lower -8589934591, then wrap.
		if (currentId > upperBoundary || currentId <= lowerBoundary) {
			currentId = upperBoundary;
		}

		currentId = currentId + idStep;

		return currentId;
	}

    public void init() {
        initBoundaries();
        checkConflicts();
    }
    
	public void checkConflicts() {
		final String thisNodeId = clusterInfoGatherer.getNodeId();

		List<NodeInfo> nodeInfoList;
		nodeInfoList = clusterInfoGatherer.getNodesInfoList();

		boolean searching;
		boolean workaroundFound = false;
		do {
			searching = false;
			for (int i = 0; i < nodeInfoList.size(); i++) {
				NodeInfo nodeInfo = nodeInfoList.get(i);

				if (thisNodeId.equals(nodeInfo.getNodeId())) {
					continue;
				}

				// Overlap is tested only by whether this node's lower boundary lies in [nodeLower,
				// nodeUpper) or its upper boundary lies in (nodeLower, nodeUpper].
				final long nodeLowerBoundary = nodeInfo.getLowerRunIdBoundary();
				final long nodeUpperBoundary = nodeInfo.getUpperRunIdBoundary();

				// conflict found
				if ((lowerBoundary >= nodeLowerBoundary && lowerBoundary < nodeUpperBoundary)
						|| (upperBoundary <= nodeUpperBoundary && upperBoundary > nodeLowerBoundary)) {
					workaroundFound = true;
					searching = true;

					// rand is 0 to 4. The new upper boundary is twice the old one plus rand * 7 *
					// 2^31, so rand 0 just doubles it, and the lower boundary is rebuilt
					// Integer.MAX_VALUE below it. The scan then restarts over all nodes.
					int rand = (int) (5 * Math.random());
					// shifts temporal boundaries randomly
					upperBoundary += upperBoundary - (rand * 7 * (long) Integer.MIN_VALUE);
					lowerBoundary = upperBoundary + Integer.MIN_VALUE + 1;
					break;
				}
			}
		} while (searching);

		// The heartbeat event is started only when the boundaries were moved.
		if (workaroundFound) {
			clusterEventCreator.startEventHeartBeat();
		}
	}

	private void initBoundaries() {
		long upperBound = 0L;
		long lowerBound = 0L;

		final int seed = computeNodeSeed();
		// For seed 3, upper is -6442450944 and lower is -8589934591, giving Integer.MAX_VALUE ids.
		upperBound = (long) Integer.MIN_VALUE * seed;
		lowerBound = upperBound + Integer.MIN_VALUE + 1;

		lowerBoundary = lowerBound;
		upperBoundary = upperBound;
	}

	private int computeNodeSeed() {
		final String nodeId = clusterInfoGatherer.getNodeId();

		int nodeHash = 0;

		char[] val = nodeId.toCharArray();

		if (val.length > 2) {
			nodeHash = val[0];
			// For ids longer than two characters, only the first and last two characters count:
			// "node01" gives 32*110+48 = 3568, then 32*3568+49 = 114225.
			nodeHash += 31 * nodeHash + val[val.length - 2];
			nodeHash += 31 * nodeHash + val[val.length - 1];
		} else {
			nodeHash = nodeId.hashCode();
		}

		// Adds 31 times the current millis modulo 61440, so the seed, and with it the range,
		// depends on when init runs.
		nodeHash = (int) (nodeHash + 31L * (System.currentTimeMillis() % (60L * 1024L)));
		if (nodeHash < 0) {
			nodeHash *= -1;
		}

		return nodeHash;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Registers this generator with the gatherer, so the two reference each other.
		this.clusterInfoGatherer.setTemporalRunIdGenerator(this);
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

	/**
	 * Upper boundary > any runId
	 * 
	 * @return {@link #upperBoundary}
	 */
	public long getUpperBoundary() {
		return this.upperBoundary;
	}

	/**
	 * Lower boundary <= any runId
	 * 
	 * @return {@link #lowerBoundary}
	 */
	public long getLowerBoundary() {
		return this.lowerBoundary;
	}
	
}
