/*
 * Lists and counts data service jobs from one shared filter-to-JPQL step, so the listing and the
 * count see the same rows. The listing adds the chained sort order and paging and fills each job's
 * owner through the injected UserDao. Deletion re-reads the job by id and removes that copy.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.DataServiceJobOrder;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * DAO of data services. Loaded data services get their owner filled in.
 */
public class DataServiceJobDao extends AbstractDao<DataServiceJob> {

	private UserDao userDao;

	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public List<DataServiceJob> findDataServiceJobs(DataServiceJobFilter filter, DataServiceJobOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT j FROM DataServiceJob j ");
		appendWhereConditions(filter, jpql, params);
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Follows the order chain to its end; a null order leaves both lists empty, so no ORDER BY
		// is added.
		for (DataServiceJobOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "j", keys, desc);
		// A negative firstResult starts at the first row and a negative maxResults returns all;
		// e.g. 20 and 10 return rows 21 to 30.
		List<DataServiceJob> result = list(jpql.toString(), params, firstResult, maxResults);
		for (DataServiceJob job : result) {
			loadLazyRelations(job);
		}
		return result;
	}

	public int findDataServiceJobsCount(DataServiceJobFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(j) FROM DataServiceJob j ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	@Override
	public void delete(DataServiceJob job) {
		// A job whose row is already gone is skipped rather than merged back.
		DataServiceJob stored = getEntityManager().find(DataServiceJob.class, job.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	@Override
	protected void loadLazyRelations(DataServiceJob job) {
		// The owner stays null when the job has no owner id, already has an owner, or no UserDao
		// was injected.
		if (job != null && job.getOwnerId() != null && job.getOwner() == null && userDao != null) {
			job.setOwner(userDao.findById(job.getOwnerId()));
		}
	}

	private void appendWhereConditions(DataServiceJobFilter filter, StringBuilder jpql, Map<String, Object> params) {
		// The always-true condition lets each filter clause begin with AND; a null filter lists
		// every job.
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getId() != null) {
			jpql.append(" AND j.id = :id ");
			params.put("id", filter.getId());
		}
		if (filter.getSandbox() != null) {
			jpql.append(" AND j.sandbox.id = :sandboxId ");
			params.put("sandboxId", filter.getSandbox().getId());
		}
		if (filter.getJobFile() != null) {
			jpql.append(" AND j.jobFile = :jobFile ");
			params.put("jobFile", filter.getJobFile());
		}
		// Three-way flag: TRUE keeps jobs with a null or empty job file, FALSE keeps the rest,
		// null adds no condition.
		if (Boolean.TRUE.equals(filter.getJobFileIsEmpty())) {
			jpql.append(" AND (j.jobFile IS NULL OR j.jobFile = '') ");
		} else if (Boolean.FALSE.equals(filter.getJobFileIsEmpty())) {
			jpql.append(" AND j.jobFile IS NOT NULL AND j.jobFile <> '' ");
		}
		if (filter.getOwnerId() != null) {
			jpql.append(" AND j.ownerId = :ownerId ");
			params.put("ownerId", filter.getOwnerId());
		}
		if (filter.getPublished() != null) {
			jpql.append(" AND j.enabled = :published ");
			params.put("published", filter.getPublished());
		}
		if (filter.getSslConfigurationId() != null) {
			jpql.append(" AND j.sslConfigId = :sslId ");
			params.put("sslId", filter.getSslConfigurationId());
		}
		// Only TRUE adds a condition; FALSE behaves like null. The same holds for the failing flag
		// below.
		if (Boolean.TRUE.equals(filter.getSslConfigurationIdNull())) {
			jpql.append(" AND j.sslConfigId IS NULL ");
		}
		if (Boolean.TRUE.equals(filter.getFailingOrInvalid())) {
			jpql.append(" AND j.state = :failing ");
			params.put("failing", Trigger.State.FAILING);
		}
		if (filter.getSandboxesPerm() != null) {
			List<Long> ids = new ArrayList<>();
			filter.getSandboxesPerm().forEach(sb -> ids.add(sb.getId()));
			// Keeps the IN list non-empty when the permitted sandbox set is empty; e.g. an empty
			// set binds [-1].
			ids.add(-1L);
			jpql.append(" AND j.sandbox.id IN (:permSandboxIds) ");
			params.put("permSandboxIds", ids);
		}
		if (filter.getFullText() != null && !filter.getFullText().trim().isEmpty()) {
			jpql.append(" AND (LOWER(j.jobFile) LIKE :fullText OR LOWER(j.sandbox.name) LIKE :fullText OR LOWER(j.sandbox.code) LIKE :fullText) ");
			// The search text is trimmed, lowercased and wrapped in %, so " Orders " becomes
			// %orders% and matches anywhere in the lowered job file, sandbox name or sandbox code.
			params.put("fullText", "%" + filter.getFullText().trim().toLowerCase() + "%");
		}
	}
}
