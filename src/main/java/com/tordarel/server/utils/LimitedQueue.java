package com.tordarel.server.utils;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A list with a maximal size: adding beyond the limit drops the element at the other end, so the
 * queue keeps the most recently added elements. Methods that add or query are synchronized.
 */
public class LimitedQueue<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;

	private final int limit;

	public LimitedQueue(int limit) {
		// A zero or negative limit is rejected, since the queue could hold nothing.
		if (limit <= 0) {
			throw new IllegalArgumentException("Limit must be positive: " + limit);
		}
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Adds the element at the head; the oldest element at the tail is dropped when the queue is full.
	 */
	@Override
	public synchronized void addFirst(E e) {
		super.addFirst(e);
		// Keeps size at or below the limit. Example: with limit 3, addFirst(x) on [a,b,c] gives
		// [x,a,b].
		while (size() > limit) {
			super.removeLast();
		}
	}

	/**
	 * Adds the element at the tail; the oldest element at the head is dropped when the queue is full.
	 */
	@Override
	public synchronized void addLast(E e) {
		super.addLast(e);
		while (size() > limit) {
			super.removeFirst();
		}
	}

	@Override
	public synchronized boolean add(E e) {
		addLast(e);
		return true;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends E> c) {
		// Each element goes through the trimming addLast, so a collection larger than the limit
		// leaves only its last elements.
		for (E e : c) {
			addLast(e);
		}
		// True for any non-empty collection, even if the added elements were dropped again.
		return !c.isEmpty();
	}

	@Override
	public synchronized boolean contains(Object o) {
		return super.contains(o);
	}

	@Override
	public synchronized boolean remove(Object o) {
		return super.remove(o);
	}

}
