package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.UserGroup;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of user groups. An order may be followed by a next order that breaks ties.
 */
public class UserGroupOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		/**
		 * Property and column names are identical for every key here.
		 */
		id("id", "id", e -> e.getId()),
		code("code", "code", e -> e.getCode()),
		name("name", "name", e -> e.getName()),
		description("description", "description", e -> e.getDescription());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<UserGroup, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<UserGroup, Object> valueGetter) {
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
		public Object getPropertyValue(UserGroup entity) {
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
	 * Mutable, unlike the key and direction: a tie-breaker can be attached after construction.
	 */
	private UserGroupOrder nextOrder;

	public UserGroupOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public UserGroupOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(UserGroupOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// For example, code ascending then name descending gives "code ASC, name DESC". The
		// recursion along nextOrder needs a chain that ends.
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
