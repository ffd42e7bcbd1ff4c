package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.SettingsUserFilter;
import com.tordarel.server.persistent.SettingsUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the settings of users (key and value pairs).
 */
public class SettingsUserDao extends AbstractDao<SettingsUser> {

	/**
	 * A null filter, user id or key adds no condition. The rows are ordered by key.
	 */
	public List<SettingsUser> findSettingsUser(SettingsUserFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT s FROM SettingsUser s WHERE 1=1 ");
		if (filter != null) {
			if (filter.getUserId() != null) {
				jpql.append(" AND s.userId = :userId ");
				params.put("userId", filter.getUserId());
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
	 * Saves the setting: the value replaces the one stored for the same user and key, if any.
	 * @return the saved setting
	 */
	public SettingsUser saveSettingsUser(SettingsUser setting) {
		SettingsUserFilter filter = new SettingsUserFilter();
		filter.setUserId(setting.getUserId());
		filter.setKey(setting.getKey());
		// If the setting has a null user id or key, that criterion is dropped, so rows of any user
		// or key can match.
		List<SettingsUser> stored = findSettingsUser(filter);
		if (stored.isEmpty()) {
			return create(setting);
		}
		// If several rows match, only the first by key gets the new value. The passed instance is
		// not stored.
		SettingsUser existing = stored.get(0);
		existing.setValue(setting.getValue());
		return update(existing);
	}
}
