/*
 * Looks up, lists, counts and deletes SSL configurations through JPQL built at run time. find and
 * count share appendWhereConditions, so for the same filter the count matches the rows find can
 * page through; find also turns a chain of order objects into sort keys.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.SslConfigurationFilter;
import com.tordarel.server.facade.api.listing.SslConfigurationOrder;
import com.tordarel.server.persistent.SslConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of the SSL configurations of data service connectors.
 */
public class SslConfigurationDao extends AbstractDao<SslConfiguration> {

	/**
	 * @return the configuration with the name, or null
	 */
	public SslConfiguration findByName(String name) {
		Map<String, Object> params = new HashMap<>();
		params.put("name", name);
		// Only the first matching row is read.
		List<SslConfiguration> result = list("SELECT c FROM SslConfiguration c WHERE c.name = :name", params, -1, 1);
		return result.isEmpty() ? null : result.get(0);
	}

	public List<SslConfiguration> find(SslConfigurationFilter filter, SslConfigurationOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT c FROM SslConfiguration c ");
		appendWhereConditions(filter, jpql, params);
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Each link of the order chain adds one key and its direction at the same index, so keys
		// and desc stay parallel for appendOrder.
		for (SslConfigurationOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "c", keys, desc);
		return list(jpql.toString(), params, firstResult, maxResults);
	}

	public int count(SslConfigurationFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(c) FROM SslConfiguration c ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	@Override
	public void delete(SslConfiguration configuration) {
		// The row is found by id and removed as a managed instance; a missing row is ignored.
		SslConfiguration stored = getEntityManager().find(SslConfiguration.class, configuration.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	private void appendWhereConditions(SslConfigurationFilter filter, StringBuilder jpql, Map<String, Object> params) {
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getId() != null) {
			jpql.append(" AND c.id = :id ");
			params.put("id", filter.getId());
		}
		if (filter.getName() != null) {
			jpql.append(" AND c.name = :name ");
			params.put("name", filter.getName());
		}
		// A blank text adds no condition; otherwise it is trimmed and lower-cased, so " Prod "
		// becomes %prod% and matches a name such as MyProd-1 in any case.
		if (filter.getFullText() != null && !filter.getFullText().trim().isEmpty()) {
			jpql.append(" AND LOWER(c.name) LIKE :fullText ");
			params.put("fullText", "%" + filter.getFullText().trim().toLowerCase() + "%");
		}
	}
}
