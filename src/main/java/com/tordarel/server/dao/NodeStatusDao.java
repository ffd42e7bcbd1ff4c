/*
 * Lists, counts, locates and deletes NodeStatus rows chosen by a NodeStatusFilter. Every query
 * takes its WHERE clause and named parameters from appendWhereConditions, and the list and index
 * lookups take their ORDER BY from appendOrderBy, so a page, its count and an item's position
 * agree when called with the same filter and order. Node runs are not joined in the query; they
 * are optionally fetched one by one after the page has been read. Deletes first select the
 * matching ids, then remove them in chunks.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of node statuses (the history of the states of server nodes).
 */
public class NodeStatusDao extends AbstractDao<NodeStatus> {

	/**
	 * @param loadNodeRun whether the node run of each status is filled in
	 */
	public List<NodeStatus> findNodeStatuses(NodeStatusFilter filter, NodeStatusOrder order, int firstResult, int maxResults, boolean loadNodeRun) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT s FROM NodeStatus s ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		List<NodeStatus> result = list(jpql.toString(), params, firstResult, maxResults);
		// Each status with a node run id costs one find; a status with no run id keeps whatever
		// nodeRun it already held, and an id with no stored run sets it to null.
		if (loadNodeRun) {
			for (NodeStatus status : result) {
				if (status.getNodeRunId() != null) {
					status.setNodeRun(getEntityManager().find(NodeRun.class, status.getNodeRunId()));
				}
			}
		}
		return result;
	}

	public int findNodeStatusesCount(NodeStatusFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(s) FROM NodeStatus s ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	/**
	 * @return 0-based position of the status in the filtered and ordered list, -1 when it does not
	 *         match the filter
	 */
	public int findNodeStatusIndex(NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT s.id FROM NodeStatus s ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		// The full list of matching ids is searched with indexOf, which compares by Long equality,
		// so a null id or one not in the list gives -1; for example ids [9, 7, 4] and id 7 give 1.
		List<Long> ids = list(jpql.toString(), params, -1, -1);
		return ids.indexOf(nodeStatusId);
	}

	/**
	 * Deletes the statuses matching the filter.
	 * @return the number of deleted statuses
	 */
	public int deleteRecords(NodeStatusFilter filter) {
		Map<String, Object> params = new HashMap<>();
		// Matching ids are read first and then deleted by id in the chunks
		// DaoHelper.splitParameterList returns; the per-chunk counts are summed into the result.
		StringBuilder jpql = new StringBuilder("SELECT s.id FROM NodeStatus s ");
		appendWhereConditions(filter, jpql, params);
		List<Long> ids = list(jpql.toString(), params, -1, -1);
		int deleted = 0;
		for (List<Long> chunk : DaoHelper.splitParameterList(ids)) {
			Map<String, Object> p = new HashMap<>();
			p.put("ids", chunk);
			deleted += execute("DELETE FROM NodeStatus s WHERE s.id IN (:ids)", p);
		}
		return deleted;
	}

	private void appendOrderBy(NodeStatusOrder order, StringBuilder jpql) {
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// The first order object is the primary sort key; keys and desc are built in step so
		// appendOrder can pair them by position.
		for (NodeStatusOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "s", keys, desc);
	}

	private void appendWhereConditions(NodeStatusFilter filter, StringBuilder jpql, Map<String, Object> params) {
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		// All filter fields combine with AND, so setting both id and ids matches only an id that
		// is also in the list; the same holds for nodeRunId with nodeRunIdsList and for status
		// with statusList.
		if (filter.getId() != null) {
			jpql.append(" AND s.id = :id ");
			params.put("id", filter.getId());
		}
		if (filter.getIds() != null && !filter.getIds().isEmpty()) {
			jpql.append(" AND s.id IN (:ids) ");
			params.put("ids", filter.getIds());
		}
		if (filter.getNodeId() != null) {
			jpql.append(" AND s.nodeId = :nodeId ");
			params.put("nodeId", filter.getNodeId());
		}
		if (filter.getNodeRunId() != null) {
			jpql.append(" AND s.nodeRunId = :nodeRunId ");
			params.put("nodeRunId", filter.getNodeRunId());
		}
		if (filter.getNodeRunIdsList() != null && !filter.getNodeRunIdsList().isEmpty()) {
			jpql.append(" AND s.nodeRunId IN (:nodeRunIds) ");
			params.put("nodeRunIds", filter.getNodeRunIdsList());
		}
		if (filter.getStatus() != null) {
			jpql.append(" AND s.status = :status ");
			params.put("status", filter.getStatus());
		}
		if (filter.getStatusList() != null && !filter.getStatusList().isEmpty()) {
			jpql.append(" AND s.status IN (:statuses) ");
			params.put("statuses", filter.getStatusList());
		}
		// The update-time range is half-open, from inclusive and to exclusive, so consecutive
		// windows never share a status.
		if (filter.getUpdateTimeFrom() != null) {
			jpql.append(" AND s.updateTime >= :updateTimeFrom ");
			params.put("updateTimeFrom", filter.getUpdateTimeFrom());
		}
		if (filter.getUpdateTimeTo() != null) {
			jpql.append(" AND s.updateTime < :updateTimeTo ");
			params.put("updateTimeTo", filter.getUpdateTimeTo());
		}
	}
}
