/*
 * Stand-in for the shared commons library's TemporaryContainer: a thread-safe map whose entries
 * expire a fixed time after they were put. Like a plain map it takes a null key (the SOAP login
 * puts the locale of a refused login, which has no session token).
 */
package com.tordarel.commons.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
	private final Map<K, Item<V>> items = Collections.synchronizedMap(new HashMap<>());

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
		synchronized (items) {
			items.values().removeIf(item -> item.expires < now);
		}
	}

	/** @return a snapshot of the live entries */
	public Map<K, V> getMap() {
		long now = System.currentTimeMillis();
		Map<K, V> result = new LinkedHashMap<>();
		synchronized (items) {
			items.forEach((key, item) -> {
				if (item.expires >= now) {
					result.put(key, item.value);
				}
			});
		}
		return result;
	}

	public int size() {
		return getMap().size();
	}
}
