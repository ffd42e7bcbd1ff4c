/*
 * Persists, lists, aggregates and deletes the HTTP invocation records of data services. Listing,
 * aggregating and deleting all build JPQL text plus a named-parameter map through the shared
 * appendWhereConditions and, where order matters, appendOrderBy, which walks a linked chain of
 * order objects. Lists of full records read HttpInvocationRecord; the light listing, the aggregate
 * and the id selection before a delete read HttpInvocationLightRecord. Deletes first select the
 * ids, then remove parameter rows and records chunk by chunk. Status codes of 400 and above count
 * as failures both in the aggregate and in the failures-only filter.
 */
package com.tordarel.server.dao;

import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.persistent.HttpInvocationLightRecord;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.RestJobParameterRecord;
import com.tordarel.server.persistent.RunRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of data service invocation records (HTTP calls of data services) and their parameters.
 */
public class HttpInvocationRecordDao extends AbstractDao<HttpInvocationRecord> {

	/** status codes from this one on are failures */
	private static final int FIRST_FAILURE_STATUS = 400;

	/**
	 * Saves the records with their parameters.
	 * @return the saved records
	 */
	public List<HttpInvocationRecord> create(List<HttpInvocationRecord> records) {
		List<HttpInvocationRecord> result = new ArrayList<>(records.size());
		for (HttpInvocationRecord record : records) {
			// Each parameter gets its back reference set before the record is persisted, so every
			// stored parameter row refers to the record it came with.
			for (RestJobParameterRecord parameter : record.getRestJobParameterRecord()) {
				parameter.setHttpContextRecord(record);
			}
			getEntityManager().persist(record);
			result.add(record);
		}
		return result;
	}

	/**
	 * @return the invocation record of the run, or null
	 */
	public HttpInvocationRecord findByRunRecordId(RunRecord runRecord) {
		if (runRecord == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("runId", runRecord.getId());
		// Newest id first with at most one row: if several records share the run id, the one with
		// the highest id is returned.
		List<HttpInvocationRecord> result = list("SELECT r FROM HttpInvocationRecord r WHERE r.runId = :runId ORDER BY r.id DESC", params, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	public List<HttpInvocationRecord> findHttpInvocationRecords(HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT r FROM HttpInvocationRecord r ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	public List<HttpInvocationLightRecord> findHttpInvocationLightRecords(HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT r FROM HttpInvocationLightRecord r ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	/**
	 * @return number of the matching invocations, of the failed ones and the time of the latest one
	 */
	public JobInvocationInfo findHttpInvocationAggregateInfo(HttpInvocationRecordFilter filter) {
		Map<String, Object> params = new HashMap<>();
		// The sum of CASE counts records with status 400 or more; for example statuses 200, 404
		// and 500 give a count of 3 and a failure count of 2.
		StringBuilder jpql = new StringBuilder("SELECT count(r), sum(CASE WHEN r.statusCode >= " + FIRST_FAILURE_STATUS
				+ " THEN 1 ELSE 0 END), max(r.startTime) FROM HttpInvocationLightRecord r ");
		appendWhereConditions(filter, jpql, params);
		List<Object[]> rows = list(jpql.toString(), params, -1, -1);
		// An aggregate query yields one row, but an empty list is still guarded with a row of
		// nulls; a null count or sum (SQL sum is null when no rows match) becomes 0, and the
		// latest time stays null.
		Object[] row = rows.isEmpty() ? new Object[3] : rows.get(0);
		return new JobInvocationInfo(row[0] == null ? 0 : ((Number) row[0]).intValue(), row[1] == null ? 0 : ((Number) row[1]).intValue(), (Date) row[2]);
	}

	/**
	 * Deletes the matching records with their parameters.
	 * @return the number of deleted records
	 */
	public int deleteHttpInvocationRecords(HttpInvocationRecordFilter filter) {
		Map<String, Object> params = new HashMap<>();
		// Ids are selected first because bulk JPQL deletes do not cascade, so the parameter rows
		// that point at a record through httpContextRecord must be deleted explicitly before the
		// record itself.
		StringBuilder jpql = new StringBuilder("SELECT r.id FROM HttpInvocationLightRecord r ");
		appendWhereConditions(filter, jpql, params);
		List<Long> ids = list(jpql.toString(), params, -1, -1);
		int deleted = 0;
		// The ids are handled in the chunks that DaoHelper.splitParameterList returns, each bound
		// as the :ids list; only the record deletes add to the returned count, not the parameter
		// deletes.
		for (List<Long> chunk : DaoHelper.splitParameterList(ids)) {
			Map<String, Object> p = new HashMap<>();
			p.put("ids", chunk);
			execute("DELETE FROM RestJobParameterRecord p WHERE p.httpContextRecord.id IN (:ids)", p);
			deleted += execute("DELETE FROM HttpInvocationRecord r WHERE r.id IN (:ids)", p);
		}
		return deleted;
	}

	private void appendOrderBy(HttpInvocationRecordOrder order, StringBuilder jpql) {
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Follows the getNextOrder chain from the primary key onward, so keys and desc stay
		// parallel lists, entry i of one matching entry i of the other; a null order gives two
		// empty lists.
		for (HttpInvocationRecordOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "r", keys, desc);
	}

	private void appendWhereConditions(HttpInvocationRecordFilter filter, StringBuilder jpql, Map<String, Object> params) {
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getDataServiceJobId() != null) {
			jpql.append(" AND r.dataServiceJobId = :jobId ");
			params.put("jobId", filter.getDataServiceJobId());
		}
		// A null or empty run id list adds no condition, since an empty IN list is not valid JPQL.
		if (filter.getRunIds() != null && !filter.getRunIds().isEmpty()) {
			jpql.append(" AND r.runId IN (:runIds) ");
			params.put("runIds", filter.getRunIds());
		}
		// All time bounds that are set are ANDed together: dateFrom is an inclusive lower bound,
		// createdFrom an exclusive lower bound, and dateTo and startTimeBefore are exclusive upper
		// bounds.
		if (filter.getEffectiveDateFrom() != null) {
			jpql.append(" AND r.startTime >= :dateFrom ");
			params.put("dateFrom", filter.getEffectiveDateFrom());
		}
		if (filter.getDateTo() != null) {
			jpql.append(" AND r.startTime < :dateTo ");
			params.put("dateTo", filter.getDateTo());
		}
		if (filter.getCreatedFromExclusive() != null) {
			jpql.append(" AND r.startTime > :createdFrom ");
			params.put("createdFrom", filter.getCreatedFromExclusive());
		}
		if (filter.getStartTimeBefore() != null) {
			jpql.append(" AND r.startTime < :startTimeBefore ");
			params.put("startTimeBefore", filter.getStartTimeBefore());
		}
		if (filter.isFailuresOnly()) {
			// The failure threshold is concatenated into the text rather than bound as a
			// parameter, the same way as in the aggregate query.
			jpql.append(" AND r.statusCode >= " + FIRST_FAILURE_STATUS + " ");
		}
		// Job file and sandbox are properties of DataServiceJob, so they are matched through a
		// subquery on the job id; the inner 1=1 lets either condition start with AND.
		if (filter.getJobFile() != null || filter.getSandbox() != null) {
			jpql.append(" AND r.dataServiceJobId IN (SELECT j.id FROM DataServiceJob j WHERE 1=1");
			if (filter.getJobFile() != null) {
				jpql.append(" AND j.jobFile = :jobFile");
				params.put("jobFile", filter.getJobFile());
			}
			if (filter.getSandbox() != null) {
				jpql.append(" AND j.sandbox.id = :sandboxId");
				params.put("sandboxId", filter.getSandbox().getId());
			}
			jpql.append(") ");
		}
	}
}
