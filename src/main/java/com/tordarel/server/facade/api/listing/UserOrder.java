package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.User;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of users. An order may be followed by a next order that breaks ties.
 */
public class UserOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		/**
		 * The constant names equal the JPQL property names.
		 */
		id("id", "id", e -> e.getId()),
		username("username", "username", e -> e.getUsername()),
		/**
		 * The columns here are first_name and last_name, while JPQL uses firstName and lastName;
		 * native SQL must take getPropertyName.
		 */
		firstName("firstName", "first_name", e -> e.getFirstName()),
		lastName("lastName", "last_name", e -> e.getLastName()),
		email("email", "email", e -> e.getEmail()),
		domain("domain", "domain", e -> e.getDomain());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<User, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<User, Object> valueGetter) {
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
		public Object getPropertyValue(User entity) {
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
	 * Mutable, unlike the key and direction: the tie-breaker is set after construction.
	 */
	private UserOrder nextOrder;

	public UserOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public UserOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(UserOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// For example, lastName ascending then firstName ascending gives "lastName ASC, firstName
		// ASC". A looped chain would recurse without end.
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
