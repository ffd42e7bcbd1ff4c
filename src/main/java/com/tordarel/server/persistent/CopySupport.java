package com.tordarel.server.persistent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object that can make a copy of itself, detached from the original, e.g. before the GUI edits an
 * entity or before an entity is handed over to another thread.
 */
public interface CopySupport<T> extends Cloneable {

	/**
	 * @return a copy of this object; what the copy shares with the original is documented by each
	 *         implementation
	 */
	T createCopy();

	/**
	 * Null-safe helpers for copying the mutable members of an entity. Collections are copied into new
	 * containers holding the same elements.
	 */
	public static final class CopyUtil {

		private CopyUtil() {
		}

		public static Date copyDate(Date date) {
			// Date is mutable, so the copy gets its own instance with the same time.
			return date == null ? null : new Date(date.getTime());
		}

		public static <E> List<E> copyList(List<E> list) {
			// Null stays null. The elements themselves are shared, not copied.
			return list == null ? null : new ArrayList<>(list);
		}

		public static <E> Set<E> copySet(Set<E> set) {
			// LinkedHashSet and LinkedHashMap keep the iteration order of the source.
			return set == null ? null : new LinkedHashSet<>(set);
		}

		public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
			return map == null ? null : new LinkedHashMap<>(map);
		}
	}
}
