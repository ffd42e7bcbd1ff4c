package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.DataServiceJob;

import java.io.Serializable;
import com.tordarel.server.dataservice.RestJobConfiguration;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of data service jobs; name sorts by the job file, which names a data service. An order may be followed by a next order that breaks ties.
 */
public class DataServiceJobOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		id("id", "id", e -> e.getId()),
		/**
		 * name is an alias of jobFile: same property and column, and it prints as "jobFile" too.
		 */
		name("jobFile", "graph_id", e -> e.getJobFile()),
		jobFile("jobFile", "graph_id", e -> e.getJobFile()),
		/**
		 * Column enabled_switch differs from property enabled, hence separate names for JPQL and
		 * SQL.
		 */
		enabled("enabled", "enabled_switch", e -> e.isEnabled()),
		state("state", "state", e -> e.getState());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<DataServiceJob, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<DataServiceJob, Object> valueGetter) {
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
		public Object getPropertyValue(DataServiceJob entity) {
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
	private DataServiceJobOrder nextOrder;

	public DataServiceJobOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public DataServiceJobOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(DataServiceJobOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	/**
	 * Sorts the data service configurations in place by the keys of this order (and the next
	 * orders), comparing the values of their jobs; null values come first.
	 */
	public void sort(List<RestJobConfiguration> configurations) {
		configurations.sort(comparator());
	}

	private Comparator<RestJobConfiguration> comparator() {
		// Each configuration must have a job; the key is read from it.
		Comparator<RestJobConfiguration> comparator = (c1, c2) -> compareValues(orderBy.getPropertyValue(c1.getJob()), orderBy.getPropertyValue(c2.getJob()));
		if (descending) {
			// Reversed as a whole, so in descending order null values come last.
			comparator = comparator.reversed();
		}
		// Ties go to the next order, which applies its own direction; the chain recurses to its
		// end.
		return nextOrder == null ? comparator : comparator.thenComparing(nextOrder.comparator());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			// Nulls first: null before any value, two nulls equal.
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		// Raw cast: values must share a comparable type, else ClassCastException.
		return ((Comparable) v1).compareTo(v2);
	}

	@Override
	public String toString() {
		// e.g. a chain of name DESC then id gives "jobFile DESC, id ASC".
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
