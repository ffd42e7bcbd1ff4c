/*
 * Stand-in for the shared commons library's MapEntry: a serializable key/value pair and
 * conversions of maps to lists of entries (handy for GUI tables).
 */
package com.tordarel.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class MapEntry<K, V> implements Map.Entry<K, V>, Serializable {

	private static final long serialVersionUID = 1L;

	private final K key;
	private V value;

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	/** Entries in the map's iteration order, detached from the map. */
	public static <K, V> List<Map.Entry<K, V>> toEntryList(Map<K, V> map) {
		List<Map.Entry<K, V>> result = new ArrayList<>();
		if (map != null) {
			for (Map.Entry<K, V> e : map.entrySet()) {
				result.add(new MapEntry<>(e.getKey(), e.getValue()));
			}
		}
		return result;
	}

	/** Entries sorted by the keys' natural order. */
	public static <K extends Comparable<? super K>, V> List<Map.Entry<K, V>> toSortedEntryList(Map<K, V> map) {
		return toEntryList(map == null ? null : new TreeMap<>(map));
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Map.Entry)) {
			return false;
		}
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key) ^ Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
