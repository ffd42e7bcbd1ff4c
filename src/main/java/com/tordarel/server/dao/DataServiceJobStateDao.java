package com.tordarel.server.dao;

import com.tordarel.server.persistent.DataServiceJobState;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the health state of data services (see DataServiceJobState) without touching the rest.
 */
public class DataServiceJobStateDao extends AbstractDao<DataServiceJobState> {

	/**
	 * Writes the health fields and increments the version (optimistic lock counter).
	 *
	 * @param checkCounters when true, the state is written only if the stored version still equals
	 *        the state's version
	 * @return the state with its new version, or null when checkCounters is set and the stored
	 *         version differs (or the row is gone)
	 */
	public DataServiceJobState updateState(DataServiceJobState state, boolean checkCounters) {
		Map<String, Object> params = new HashMap<>();
		params.put("id", state.getId());
		params.put("changeToFailure", state.getChangeToFailure());
		params.put("changeToSuccess", state.getChangeToSuccess());
		params.put("resetTime", state.getResetTime());
		params.put("state", state.getState());
		// The stored version is incremented in the same statement, so concurrent writers that
		// check counters cannot both succeed.
		StringBuilder jpql = new StringBuilder("UPDATE DataServiceJobState s SET s.changeToFailure = :changeToFailure, s.changeToSuccess = :changeToSuccess, "
				+ "s.resetTime = :resetTime, s.state = :state, s.version = s.version + 1 WHERE s.id = :id");
		if (checkCounters) {
			jpql.append(" AND s.version = :version");
			params.put("version", state.getVersion());
		}
		int updated = execute(jpql.toString(), params);
		// No row matched: either the id is gone or, with checkCounters, another writer changed the
		// version first.
		if (updated == 0) {
			return null;
		}
		// This keeps the in-memory version equal to the stored one when checkCounters was set, so
		// the next checked update matches.
		state.setVersion(state.getVersion() + 1);
		return state;
	}
}
