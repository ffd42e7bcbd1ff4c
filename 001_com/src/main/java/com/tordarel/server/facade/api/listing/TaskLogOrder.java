package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class TaskLogOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum OrderBy {
		id
	}

	private final OrderBy orderBy;
	private final boolean descending;
	private TaskLogOrder nextOrder;

	public TaskLogOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public TaskLogOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(TaskLogOrder nextOrder) {
		this.nextOrder = nextOrder;
	}
}
