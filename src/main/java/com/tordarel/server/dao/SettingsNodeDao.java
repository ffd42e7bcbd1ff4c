package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.SettingsNodeFilter;
import com.tordarel.server.persistent.SettingsNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the settings of nodes (key and value pairs).
 */
public class SettingsNodeDao extends AbstractDao<SettingsNode> {

	/**
	 * A null filter, node id or key adds no condition. The rows are ordered by key.
	 */
	public List<SettingsNode> findSettingsNode(SettingsNodeFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT s FROM SettingsNode s WHERE 1=1 ");
		if (filter != null) {
			if (filter.getNodeId() != null) {
				jpql.append(" AND s.nodeId = :nodeId ");
				params.put("nodeId", filter.getNodeId());
			}
			if (filter.getKey() != null) {
				jpql.append(" AND s.key = :key ");
				params.put("key", filter.getKey());
			}
		}
		jpql.append(" ORDER BY s.key");
		return list(jpql.toString(), params, -1, -1);
	}

	/**
	 * Saves the setting: the value replaces the one stored for the same node and key, if any.
	 * @return the saved setting
	 */
	public SettingsNode saveSettingsNode(SettingsNode setting) {
		SettingsNodeFilter filter = new SettingsNodeFilter();
		filter.setNodeId(setting.getNodeId());
		filter.setKey(setting.getKey());
		// If the setting has a null node id or key, that criterion is dropped, so rows of any node
		// or key can match.
		List<SettingsNode> stored = findSettingsNode(filter);
		if (stored.isEmpty()) {
			return create(setting);
		}
		// If several rows match, only the first by key gets the new value. The passed instance is
		// not stored.
		SettingsNode existing = stored.get(0);
		existing.setValue(setting.getValue());
		return update(existing);
	}
}
