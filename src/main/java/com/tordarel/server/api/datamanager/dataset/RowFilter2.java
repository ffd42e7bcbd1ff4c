/*
 * Parses and checks the paging and sorting query parameters when the object is constructed,
 * throwing MessageException for bad values. Absent values stay null internally and are exposed as
 * empty Optionals. Sort keys are kept as parsed Order objects in request order.
 */
package com.tordarel.server.api.datamanager.dataset;

import com.tordarel.server.api.common.rest.exception.MessageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RowFilter2 {

	/**
	 * One sort key, made up of a column name and a direction. Its fields are set only by
	 * parseOrder.
	 */
	public static class Order {
		private String column;
		private Boolean ascending;
		
		public String getColumn() {
			return column;
		}
		
		public Boolean isAscending() {
			return ascending;
		}
	}

	private static final String ASC = "asc";

	private static final String ASCENDING = "ascending";

	private static final String DESC = "desc";

	private static final String DESCENDING = "descending";

	/**
	 * Inclusive upper bound: a page size of 1000 is accepted and 1001 is rejected.
	 */
	private static final int MAX_PAGE_SIZE = 1000;
	
	private Long startIndex;
	private Integer pageSize;
	
	private List<Order> orders = new ArrayList<>();
	
	public RowFilter2(Long startIndex, Integer pageSize, List<String> orders) {
		setStartIndex(startIndex);
		setPageSize(pageSize);
		parseOrders(orders);
	}

	/**
	 * A null value leaves the start index unset, 0 is accepted, and -1 is rejected.
	 */
	private void setStartIndex(Long startIndex) {
		if (startIndex != null) {
			if (startIndex < 0) {
				throw new MessageException("Invalid startIndex value " + startIndex);
			}
			this.startIndex = startIndex;
		}
	}

	/**
	 * A null value leaves the page size unset. 0 and negative values are rejected.
	 */
	private void setPageSize(Integer pageSize) {
		if (pageSize != null) {
			if (pageSize <= 0) {
				throw new MessageException("Invalid pageSize value " + pageSize);
			}
			if (pageSize > MAX_PAGE_SIZE) {
				throw new MessageException("Too big pageSize value " + pageSize);
			}
			this.pageSize = pageSize;
		}
	}
	
	private void parseOrders(List<String> orders) {
		if (orders != null) {
			for (String order : orders) {
				this.orders.add(parseOrder(order));
			}
		}
	}
	
	/**
	 * "name:desc" gives column "name", descending. A bare "name" gives an ascending sort.
	 * Direction words are case-sensitive, so "name:DESC" throws. "a:b:c" splits into three parts,
	 * so the whole string becomes the column. String.split drops trailing empty strings, so
	 * "name:" also becomes column "name:", ascending.
	 */
	private Order parseOrder(String order) {
		Order o = new Order();
		String parts[] = order.split(":");
		if (parts.length == 2) {
			o.column = parts[0];
			if (parts[1].equals(ASC) || parts[1].equals(ASCENDING)) {
				o.ascending = true;
			} else if (parts[1].equals(DESC) || parts[1].equals(DESCENDING)) {
				o.ascending = false;
			} else {
				throw new MessageException("Invalid order option " + parts[1]);
			}
		} else {
			o.column = order;
			o.ascending = true;
		}
		return o;
	}
	
	public Optional<Long> getStartIndex() {
		return Optional.ofNullable(startIndex);
	}

	public Optional<Integer> getPageSize() {
		return Optional.ofNullable(pageSize);
	}

	public List<Order> getOrders() {
		return orders;
	}
	
}
