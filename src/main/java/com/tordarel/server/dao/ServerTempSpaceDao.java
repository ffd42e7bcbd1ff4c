/*
 * Reads and deletes temp space rows with JPA: findByFilter turns the set fields of a filter into
 * ANDed JPQL conditions with named parameters, and delete removes a row by id.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.ServerTempSpaceFilter;
import com.tordarel.server.persistent.ServerTempSpace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of temp spaces.
 */
public class ServerTempSpaceDao extends AbstractDao<ServerTempSpace> {

	public List<ServerTempSpace> findByFilter(ServerTempSpaceFilter filter) {
		Map<String, Object> params = new HashMap<>();
		// The always-true start lets each optional condition begin with AND; a null filter selects
		// every row, ordered by id.
		StringBuilder jpql = new StringBuilder("SELECT t FROM ServerTempSpace t WHERE 1=1 ");
		if (filter != null) {
			if (filter.getNodeId() != null) {
				jpql.append(" AND t.nodeId = :nodeId ");
				params.put("nodeId", filter.getNodeId());
			}
			if (filter.getNodeIdList() != null && !filter.getNodeIdList().isEmpty()) {
				jpql.append(" AND t.nodeId IN (:nodeIds) ");
				params.put("nodeIds", filter.getNodeIdList());
			}
			// Only an explicit TRUE adds the IS NULL test; false and null add nothing.
			if (Boolean.TRUE.equals(filter.getNodeIdNull())) {
				jpql.append(" AND t.nodeId IS NULL ");
			}
			if (filter.getPath() != null) {
				jpql.append(" AND t.path = :path ");
				params.put("path", filter.getPath());
			}
			if (filter.getDisabled() != null) {
				jpql.append(" AND t.disabled = :disabled ");
				params.put("disabled", filter.getDisabled());
			}
		}
		jpql.append(" ORDER BY t.id");
		return list(jpql.toString(), params, -1, -1);
	}

	@Override
	public void delete(ServerTempSpace tempSpace) {
		// Removing needs a managed instance, so the row is looked up by id first; if it is already
		// gone nothing happens.
		ServerTempSpace stored = getEntityManager().find(ServerTempSpace.class, tempSpace.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}
}
