package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.AbstractEventListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of event listeners listed with their details. An order may be followed by a next order that breaks ties.
 */
public class EventListenerDetailOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		id("id", "id", e -> e.getId()),
		name("name", "name", e -> e.getName()),
		/**
		 * Property and column names differ here, so the two separate names are needed.
		 */
		enabled("enabled", "enabled_switch", e -> e.isEnabled()),
		eventSourceType("eventSourceType", "event_source_type", e -> e.getEventSourceType());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<AbstractEventListener, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<AbstractEventListener, Object> valueGetter) {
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
		public Object getPropertyValue(AbstractEventListener entity) {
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

	/**
	 * Unlike the other orders, key and direction can be changed after construction.
	 */
	private OrderBy orderBy;
	private boolean descending;
	private EventListenerDetailOrder nextOrder;

	public EventListenerDetailOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setOrderBy(OrderBy orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * Sets the sort key by its name (e.g. a table column's sort field).
	 * @throws IllegalArgumentException when there is no such key
	 */
	public void setOrderByString(String orderBy) {
		// Needs the exact constant name, e.g. "eventSourceType"; case matters and null throws
		// NullPointerException.
		this.orderBy = OrderBy.valueOf(orderBy);
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public EventListenerDetailOrder getNextOrder() {
		return nextOrder;
	}

	/**
	 * A cycle of next orders would make toString recurse without end.
	 */
	public void setNextOrder(EventListenerDetailOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// e.g. "enabled DESC, name ASC", each key printing its property name.
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
