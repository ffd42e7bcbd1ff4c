package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.RunRecord;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Sort order of run records. An order may be followed by a next order that breaks ties.
 */
public class RunRecordOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The sort keys: each names the entity property (JPQL), the table column (native SQL) and how
	 * to read the value from an entity (for finding the position of an entity in a sorted list).
	 */
	public static enum OrderBy {
		id("id", "id", e -> e.getId()),
		submitTime("submitTime", "submit_time", e -> e.getSubmitTime()),
		startTime("startTime", "start_time", e -> e.getStartTime()),
		stopTime("stopTime", "stop_time", e -> e.getStopTime()),
		/**
		 * Here the columns differ from the properties: status is stored in final_status and
		 * jobFile in graph_id. Native SQL must use getPropertyName().
		 */
		status("status", "final_status", e -> e.getStatus()),
		jobFile("jobFile", "graph_id", e -> e.getJobFile()),
		nodeId("nodeId", "node_id", e -> e.getNodeId()),
		executionType("executionType", "execution_type", e -> e.getExecutionType()),
		jobType("jobType", "job_type", e -> e.getJobType()),
		executionLabel("executionLabel", "execution_label", e -> e.getExecutionLabel()),
		executionGroup("executionGroup", "execution_group", e -> e.getExecutionGroup());

		private final String persistentPropertyName;
		private final String columnName;
		private final Function<RunRecord, Object> valueGetter;

		private OrderBy(String persistentPropertyName, String columnName, Function<RunRecord, Object> valueGetter) {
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
			// Returns the column, e.g. final_status for status; persistentPropertyName() gives the
			// JPQL name.
			return columnName;
		}

		/**
		 * @return the value of the sort key of the entity
		 */
		public Object getPropertyValue(RunRecord entity) {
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
	 * Mutable, so tie-breakers can be chained after construction; null ends the chain.
	 */
	private RunRecordOrder nextOrder;

	public RunRecordOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public RunRecordOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(RunRecordOrder nextOrder) {
		this.nextOrder = nextOrder;
	}

	@Override
	public String toString() {
		// Property names appear, not column names: status descending then id ascending gives
		// "status DESC, id ASC".
		return orderBy + (descending ? " DESC" : " ASC") + (nextOrder == null ? "" : ", " + nextOrder);
	}
}
