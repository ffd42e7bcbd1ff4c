/*
 * Builds JPQL over JobConfig entities from a JobConfigFilter, either to list the matching
 * properties or to bulk-delete them. Both paths share appendWhereConditions, which writes the
 * WHERE clause into the caller's StringBuilder and fills the named-parameter map that is then
 * passed along with the query text. Single deletes look the entity up again by id before removing
 * it.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.persistent.JobConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of job configuration properties (see {@link JobConfig}).
 */
public class GraphConfigDao extends AbstractDao<JobConfig> {

	/**
	 * Ordering by job file and then property key keeps each job's properties together in the
	 * result.
	 */
	public List<JobConfig> findJobConfigProperties(JobConfigFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT c FROM JobConfig c ");
		appendWhereConditions(filter, jpql, params);
		jpql.append(" ORDER BY c.jobFile, c.propertyKey");
		return list(jpql.toString(), params, -1, -1);
	}

	/**
	 * Deletes the properties matching the filter.
	 * @return the number of deleted properties
	 */
	public int deleteJobConfigProps(JobConfigFilter filter) {
		Map<String, Object> params = new HashMap<>();
		// A bulk JPQL DELETE runs in the database without loading the entities, and the count it
		// reports is returned as is.
		StringBuilder jpql = new StringBuilder("DELETE FROM JobConfig c ");
		appendWhereConditions(filter, jpql, params);
		return execute(jpql.toString(), params);
	}

	@Override
	public void delete(JobConfig config) {
		// The argument may not be managed by this entity manager, so the managed instance is found
		// by id; a row that is already gone is skipped instead of reaching remove.
		JobConfig stored = getEntityManager().find(JobConfig.class, config.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	private void appendWhereConditions(JobConfigFilter filter, StringBuilder jpql, Map<String, Object> params) {
		// The always-true 1=1 lets every later condition start with AND, and with a null filter
		// every row matches.
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getSandbox() != null) {
			jpql.append(" AND c.sandbox.id = :sandboxId ");
			params.put("sandboxId", filter.getSandbox().getId());
		}
		if (filter.getJobFile() != null) {
			jpql.append(" AND c.jobFile = :jobFile ");
			params.put("jobFile", filter.getJobFile());
		}
		// getJobFileIsEmpty has three states: null adds no condition, TRUE matches a null or empty
		// job file, FALSE requires a non-empty one.
		if (Boolean.TRUE.equals(filter.getJobFileIsEmpty())) {
			jpql.append(" AND (c.jobFile IS NULL OR c.jobFile = '') ");
		} else if (Boolean.FALSE.equals(filter.getJobFileIsEmpty())) {
			jpql.append(" AND c.jobFile IS NOT NULL AND c.jobFile <> '' ");
		}
	}
}
