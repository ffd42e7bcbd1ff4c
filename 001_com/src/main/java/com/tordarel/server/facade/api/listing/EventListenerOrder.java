package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

public class EventListenerOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum OrderBy {
		id
	}

	private final OrderBy orderBy;
	private final boolean descending;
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
}
