/*
 * Queries and updates NodeRun rows: a filtered, ordered page of runs, a count under the same
 * filter, and a bulk update of one run's self-check time. The list and the count share
 * appendWhereConditions, so a page and its total are computed with identical conditions. The order
 * is built by walking a linked chain of NodeRunOrder objects into parallel key and direction lists
 * for appendOrder.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.NodeRunFilter;
import com.tordarel.server.facade.api.listing.NodeRunOrder;
import com.tordarel.server.persistent.NodeRun;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of node runs (one run of a server node from its start to its shutdown).
 */
public class NodeRunDao extends AbstractDao<NodeRun> {

	public List<NodeRun> findNodeRuns(NodeRunFilter filter, NodeRunOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT r FROM NodeRun r ");
		appendWhereConditions(filter, jpql, params);
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// The first order object in the chain is the primary sort key; keys and desc are filled in
		// step so that appendOrder can pair them by position.
		for (NodeRunOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "r", keys, desc);
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	public int findNodeRunsCount(NodeRunFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(r) FROM NodeRun r ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	/**
	 * Records that the node run is alive: its self-check time becomes now.
	 */
	public void touch(long nodeRunId) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", nodeRunId);
		params.put("now", new Date());
		// A bulk UPDATE by id changes the row without loading the entity, and an id with no row
		// updates nothing. The time comes from this JVM's clock, not the database's.
		execute("UPDATE NodeRun r SET r.selfCheckTime = :now WHERE r.id = :id", params);
	}

	private void appendWhereConditions(NodeRunFilter filter, StringBuilder jpql, Map<String, Object> params) {
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getNodeId() != null) {
			jpql.append(" AND r.nodeId = :nodeId ");
			params.put("nodeId", filter.getNodeId());
		}
		if (filter.getStatusList() != null && !filter.getStatusList().isEmpty()) {
			jpql.append(" AND r.status IN (:statuses) ");
			params.put("statuses", filter.getStatusList());
		}
		// Three states: TRUE matches runs still open with no shutdown time, FALSE matches finished
		// runs, null adds no condition.
		if (Boolean.TRUE.equals(filter.getEmptyShutdownTime())) {
			jpql.append(" AND r.shutdownTime IS NULL ");
		} else if (Boolean.FALSE.equals(filter.getEmptyShutdownTime())) {
			jpql.append(" AND r.shutdownTime IS NOT NULL ");
		}
		if (filter.getSelfCheckTimeFrom() != null) {
			jpql.append(" AND r.selfCheckTime >= :selfCheckTimeFrom ");
			params.put("selfCheckTimeFrom", filter.getSelfCheckTimeFrom());
		}
		// An exclusive upper bound; it also leaves out rows whose shutdown time is null, because a
		// comparison with null is never true.
		if (filter.getShutdownTimeTo() != null) {
			jpql.append(" AND r.shutdownTime < :shutdownTimeTo ");
			params.put("shutdownTimeTo", filter.getShutdownTimeTo());
		}
	}
}
