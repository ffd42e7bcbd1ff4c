package com.tordarel.server.dao;

import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.facade.api.listing.HttpInvocationInfoFilter;
import com.tordarel.server.persistent.HttpInvocationLightRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the invocation statistics of data services.
 */
public class DataServiceJobDetailDao extends AbstractDao<HttpInvocationLightRecord> {

	/**
	 * @return for each data service job (by id) the number of its invocations, of the failed ones
	 *         (status 400 and more) and the time of the latest, counted from the filter's date
	 */
	public Map<Long, JobInvocationInfo> findDataServiceJobInvocationInfos(HttpInvocationInfoFilter filter) {
		// Conditions are added only for filter fields that are set, so a null filter counts every
		// invocation that has a data service job.
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT r.dataServiceJobId, count(r), sum(CASE WHEN r.statusCode >= 400 THEN 1 ELSE 0 END), max(r.startTime) "
				+ "FROM HttpInvocationLightRecord r WHERE r.dataServiceJobId IS NOT NULL ");
		// An empty id list adds no condition, so it counts all jobs rather than none.
		if (filter != null && filter.getJobIdList() != null && !filter.getJobIdList().isEmpty()) {
			jpql.append(" AND r.dataServiceJobId IN (:jobIds) ");
			params.put("jobIds", filter.getJobIdList());
		}
		if (filter != null && filter.getDateFrom() != null) {
			jpql.append(" AND r.startTime >= :dateFrom ");
			params.put("dateFrom", filter.getDateFrom());
		}
		jpql.append(" GROUP BY r.dataServiceJobId");
		List<Object[]> rows = list(jpql.toString(), params, -1, -1);
		// LinkedHashMap keeps the order in which the query returns the rows.
		Map<Long, JobInvocationInfo> result = new LinkedHashMap<>();
		for (Object[] row : rows) {
			// Columns are read through Number, so any numeric type the provider returns works. A
			// null failure sum is read as 0.
			result.put(((Number) row[0]).longValue(), new JobInvocationInfo(((Number) row[1]).intValue(),
					row[2] == null ? 0 : ((Number) row[2]).intValue(), (Date) row[3]));
		}
		return result;
	}
}
