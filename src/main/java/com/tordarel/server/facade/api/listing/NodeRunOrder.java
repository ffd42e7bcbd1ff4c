package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.NodeRun;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of node runs. An order may be followed by a next order that breaks ties.
 */
public class NodeRunOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		id("id", "id", e -> e.getId()),
		/**
		 * The column is node_id while JPQL uses nodeId, so pick the accessor that matches the
		 * query type.
		 */
		nodeId("nodeId", "node_id", e -> e.getNodeId());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<NodeRun, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<NodeRun, Object> valueGetter) {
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
		public Object getPropertyValue(NodeRun entity) {
			// Places an entity within a list sorted by this key, so it must read the same value
			// the column holds.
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
	 * Mutable, so a tie-breaker can be appended after construction; null ends the chain.
	 */
	private NodeRunOrder nextOrder;

	public NodeRunOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public NodeRunOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(NodeRunOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// Prints property names via OrderBy.toString(): nodeId ascending then id descending gives
		// "nodeId ASC, id DESC".
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
