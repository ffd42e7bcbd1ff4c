package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class EventListenerDetailOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum OrderBy {
		id
	}

	private final OrderBy orderBy;
	private final boolean descending;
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

	public EventListenerDetailOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(EventListenerDetailOrder nextOrder) {
		this.nextOrder = nextOrder;
	}
}
