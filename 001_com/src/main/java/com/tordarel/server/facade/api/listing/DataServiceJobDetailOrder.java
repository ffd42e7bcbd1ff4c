package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class DataServiceJobDetailOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum OrderBy {
		id
	}

	private final OrderBy orderBy;
	private final boolean descending;
	private DataServiceJobDetailOrder nextOrder;

	public DataServiceJobDetailOrder(OrderBy orderBy, boolean descending) {
		this.orderBy = orderBy;
		this.descending = descending;
	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public boolean isDescending() {
		return descending;
	}

	public DataServiceJobDetailOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(DataServiceJobDetailOrder nextOrder) {
		this.nextOrder = nextOrder;
	}
}
