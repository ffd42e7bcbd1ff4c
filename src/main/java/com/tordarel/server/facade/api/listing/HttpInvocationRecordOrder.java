package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.HttpInvocationRecord;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of data service invocation records. An order may be followed by a next order that breaks ties.
 */
public class HttpInvocationRecordOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		ID("id", "id", e -> e.getId()),
		/**
		 * Same property and column as START_TIME, so CREATED and START_TIME sort identically and
		 * both print as startTime.
		 */
		CREATED("startTime", "start_time", e -> e.getStartTime()),
		START_TIME("startTime", "start_time", e -> e.getStartTime()),
		STATUS_CODE("statusCode", "status_code", e -> e.getStatusCode()),
		METHOD("method", "method", e -> e.getMethod()),
		URI("uri", "uri", e -> e.getUri()),
		CLIENT_IP("clientIP", "client_ip", e -> e.getClientIP());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<HttpInvocationRecord, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<HttpInvocationRecord, Object> valueGetter) {
			this.persistentPropertyName = persistentPropertyName;
			this.columnName = columnName;
			this.valueGetter = valueGetter;
		}

		/**
		 * @return the name of the entity property (for JPQL)
		 */
		public String persistentPropertyName() {
			return persistentPropertyName;
		}

		/**
		 * @return the name of the table column (for native SQL)
		 */
		public String getPropertyName() {
			return columnName;
		}

		/**
		 * @return the value of the sort key of the entity
		 */
		public Object getPropertyValue(HttpInvocationRecord entity) {
			return valueGetter.apply(entity);
		}

		/**
		 * @return the property name, as the JPQL of the DAOs uses it
		 */
		@Override
		public String toString() {
			return persistentPropertyName;
		}
	}

	private final OrderBy orderBy;
	private final boolean descending;
	/**
	 * Mutable, so a tie-breaker can be appended after construction. Null ends the chain, and the
	 * whole chain is serialized with its head.
	 */
	private HttpInvocationRecordOrder nextOrder;

	public HttpInvocationRecordOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public HttpInvocationRecordOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(HttpInvocationRecordOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// Prints property names, not constant names: CREATED descending followed by ID ascending
		// gives "startTime DESC, id ASC".
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
