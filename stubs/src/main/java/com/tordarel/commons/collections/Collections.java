/*
 * Stand-in for the shared commons library's collection helpers: paging of lists.
 */
package com.tordarel.commons.collections;

import java.util.ArrayList;
import java.util.List;

public final class Collections {

	private Collections() {
	}

	/**
	 * @param list source list
	 * @param offset index of the first item of the page (negative counts as 0)
	 * @param numRecords page size
	 * @return a new list with at most numRecords items from offset on; empty past the end
	 */
	public static <T> List<T> listPage(List<T> list, int offset, int numRecords) {
		int from = Math.max(0, offset);
		if (list == null || from >= list.size() || numRecords <= 0) {
			return new ArrayList<>();
		}
		int to = (int) Math.min((long) from + numRecords, list.size());
		return new ArrayList<>(list.subList(from, to));
	}
}
