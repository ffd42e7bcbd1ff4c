/*
 * Stand-in for the shared commons library's TemporaryContainer: a thread-safe map whose entries
 * expire a fixed time after they were put.
 */
package com.tordarel.commons.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TemporaryContainer<K, V> {

	private static final class Item<V> {
		final V value;
		final long expires;

		Item(V value, long expires) {
			this.value = value;
			this.expires = expires;
		}
	}

	private final long timeToLive;
	private final Map<K, Item<V>> items = new ConcurrentHashMap<>();

	/**
	 * @param timeToLive milliseconds an entry lives after it was put
	 */
	public TemporaryContainer(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void put(K key, V value) {
		items.put(key, new Item<>(value, System.currentTimeMillis() + timeToLive));
	}

	/** @return the live value, or null when absent or expired */
	public V get(Object key) {
		Item<V> item = items.get(key);
		if (item == null) {
			return null;
		}
		if (item.expires < System.currentTimeMillis()) {
			items.remove(key, item);
			return null;
		}
		return item.value;
	}

	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	/** @return the removed live value, or null */
	public V remove(Object key) {
		Item<V> item = items.remove(key);
		return item == null || item.expires < System.currentTimeMillis() ? null : item.value;
	}

	/** Drops every expired entry. */
	public void cleanup() {
		long now = System.currentTimeMillis();
		for (Iterator<Item<V>> it = items.values().iterator(); it.hasNext();) {
			if (it.next().expires < now) {
				it.remove();
			}
		}
	}

	/** @return a snapshot of the live entries */
	public Map<K, V> getMap() {
		long now = System.currentTimeMillis();
		Map<K, V> result = new LinkedHashMap<>();
		for (Map.Entry<K, Item<V>> e : items.entrySet()) {
			if (e.getValue().expires >= now) {
				result.put(e.getKey(), e.getValue().value);
			}
		}
		return result;
	}

	public int size() {
		return getMap().size();
	}
}
