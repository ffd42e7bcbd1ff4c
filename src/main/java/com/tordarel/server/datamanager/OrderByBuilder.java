/*
 * Builds an SQL ORDER BY clause from caller-supplied sort keys and always ends it with the row ID
 * column ascending. Each identifier is quoted by the dialect passed in, so one builder serves
 * every schema.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.datamanager.schema.SystemColumn;
import com.tordarel.server.datamanager.schema.SqlSchemaDialect;

import java.util.ArrayList;
import java.util.List;

public class OrderByBuilder {

	public static class SortKey {
		private String fieldName;
		private boolean ascending = true;
		
		public SortKey(String fieldName, boolean ascending) {
			this.fieldName = fieldName;
			this.ascending = ascending;
		}
	}
	
	/**
	 * This list is never empty after construction. A caller key on the ID column is not removed,
	 * so that column would then appear twice.
	 */
	private List<SortKey> sortKeys = new ArrayList<>();
	
	public OrderByBuilder(List<SortKey> sortKeysOrNull) {
		if (sortKeysOrNull != null) {
			this.sortKeys.addAll(sortKeysOrNull);
		}
		// the row ID is always the last sort key, so the order is stable
		this.sortKeys.add(new SortKey(SystemColumn.ID.getName(), true));
	}
	
	/**
	 * Example: keys [name descending] give ' ORDER BY "name" DESC, "_id" ASC' with double-quote
	 * quoting. The leading space lets the result be appended straight after a query.
	 */
	public String buildOrderByClause(SqlSchemaDialect sqlSchema) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ORDER BY ");
		for (int i = 0; i < sortKeys.size(); i++) {
			SortKey sortKey = sortKeys.get(i);
			sb.append(sqlSchema.quoteIdentifier(sortKey.fieldName));
			sb.append(sortKey.ascending ? " ASC" : " DESC"); 
			if (i < sortKeys.size() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

}
