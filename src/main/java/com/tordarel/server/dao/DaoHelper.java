package com.tordarel.server.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

/**
 * Helpers shared by the DAOs for building JPA queries.
 */
public final class DaoHelper {

	/**
	 * Largest number of values put into one IN (...) list. Some databases (Oracle) refuse longer
	 * lists, so longer parameter lists are split and queried chunk by chunk.
	 */
	public static final int MAX_PARAMETER_LIST_SIZE = 1000;

	private DaoHelper() {
	}

	/**
	 * Binds every entry of the map as a named parameter of the query. A null or empty map binds
	 * nothing.
	 */
	public static void addQueryParams(Query query, Map<String, ?> params) {
		if (params == null) {
			return;
		}
		for (Map.Entry<String, ?> param : params.entrySet()) {
			// A null value is bound as null.
			query.setParameter(param.getKey(), param.getValue());
		}
	}

	/**
	 * Binds the values as positional parameters ?1, ?2, ... of a (native) query, in list order.
	 */
	public static void addQueryParams(Query query, List<?> params) {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.size(); i++) {
			// JPA positional parameters are 1-based.
			query.setParameter(i + 1, params.get(i));
		}
	}

	/**
	 * Splits a parameter list into consecutive chunks of at most {@link #MAX_PARAMETER_LIST_SIZE}
	 * values, keeping the order. A null or empty list gives no chunk.
	 */
	public static <T> List<List<T>> splitParameterList(Collection<T> values) {
		if (values == null || values.isEmpty()) {
			return Collections.emptyList();
		}
		// Copying once fixes the iteration order of the collection for the slicing below.
		List<T> all = new ArrayList<>(values);
		// Ceiling division: 2500 values give capacity 3, filled with chunks of 1000, 1000 and 500.
		List<List<T>> chunks = new ArrayList<>((all.size() + MAX_PARAMETER_LIST_SIZE - 1) / MAX_PARAMETER_LIST_SIZE);
		for (int from = 0; from < all.size(); from += MAX_PARAMETER_LIST_SIZE) {
			// Each chunk is a copy, so it does not depend on the temporary list.
			chunks.add(new ArrayList<>(all.subList(from, Math.min(all.size(), from + MAX_PARAMETER_LIST_SIZE))));
		}
		return chunks;
	}
}
