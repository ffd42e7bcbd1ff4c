package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.AbstractEventListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of event listeners. An order may be followed by a next order that breaks ties.
 */
public class EventListenerOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		id("id", "id", e -> e.getId(), false),
		name("name", "name", e -> e.getName(), false),
		enabled("enabled", "enabled_switch", e -> e.isEnabled(), false),
		eventSourceType("eventSourceType", "event_source_type", e -> e.getEventSourceType(), false),
		state("state", "state", e -> e.getState(), false),
		/**
		 * Returns null when the listener has no task, so such listeners get a null sort value. The
		 * flag true marks this as the only task property (alias t).
		 */
		taskType("taskType", "task_type", e -> e.getTask() == null ? null : e.getTask().getTaskType(), true);

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<AbstractEventListener, Object> valueGetter;
		private final boolean taskProperty;
		private final Map<String, String> valueAliasKeys;

		private OrderBy(String persistentPropertyName, String columnName, Function<AbstractEventListener, Object> valueGetter, boolean taskProperty) {
			this.persistentPropertyName = persistentPropertyName;
			this.columnName = columnName;
			this.valueGetter = valueGetter;
			this.taskProperty = taskProperty;
			// Every key gets this immutable empty map, so valueAliasKeys() is always empty and
			// sorting goes by raw values.
			this.valueAliasKeys = Collections.emptyMap();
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

		/**
		 * @return true when the key is a property of the listener (alias el)
		 */
		public boolean isEventListenerProperty() {
			// For any key, exactly one of this and isTaskProperty() is true.
			return !taskProperty;
		}

		/**
		 * @return true when the key is a property of the listener's task (alias t)
		 */
		public boolean isTaskProperty() {
			return taskProperty;
		}

		/**
		 * @return raw values mapped to message keys of their labels; sorting goes by the labels.
		 *         Empty when the raw values are sorted.
		 */
		public Map<String, String> valueAliasKeys() {
			return valueAliasKeys;
		}
	}

	private final OrderBy orderBy;
	private final boolean descending;
	/**
	 * Not final, so a tie-breaker can be appended after construction; null ends the chain.
	 */
	private EventListenerOrder nextOrder;

	public EventListenerOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public EventListenerOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(EventListenerOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// Uses OrderBy.toString(), the property name, and follows the tie-break chain, e.g. name
		// ascending then id descending gives "name ASC, id DESC".
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
