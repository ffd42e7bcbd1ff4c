/*
 * Compares an existing and an incoming set of entities by a key and sorts them into created,
 * updated and deleted groups. matchEntities indexes both inputs in hash maps by the extracted key.
 * Incoming keys that are absent from the existing set become created, shared keys become
 * (existing, incoming) pairs, and existing keys missing from the incoming set become deleted.
 * MatchedEntities carries the three groups as read-only views.
 */
package com.tordarel.server.persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetel.util.Pair;

public final class EntityUtils {

	public static class MatchedEntities<E> {

		private final Collection<E> created;
		private final Collection<Pair<E, E>> updated;
		private final Collection<E> deleted;

		public MatchedEntities(Collection<E> created, Collection<Pair<E, E>> updated, Collection<E> deleted) {
			// Wraps, not copies, the lists built by matchEntities, and no other code keeps a
			// reference to them.
			this.created = Collections.unmodifiableCollection(created);
			this.updated = Collections.unmodifiableCollection(updated);
			this.deleted = Collections.unmodifiableCollection(deleted);
		}

		public Collection<E> getCreated() {
			return created;
		}

		public Collection<Pair<E, E>> getUpdated() {
			return updated;
		}

		public Collection<E> getDeleted() {
			return deleted;
		}

		@Override
		public String toString() {
			return "MatchedEntities{" +
					"created: " + created +
					", updated: " + updated +
					", deleted: " + deleted +
					"}";
		}
	}

	private EntityUtils() {}

	/**
	 * With existing keys {1,2} and incoming keys {2,3}, the result is created [3], updated
	 * [(existing 2, incoming 2)] and deleted [1]. When one input holds duplicate keys, the later
	 * item replaces the earlier one. Order within each group follows HashMap iteration, not input
	 * order.
	 */
	public static <E, K> MatchedEntities<E> matchEntities(
			final Function<E, K> keyExtractor,
			final Iterable<E> existing,
			final Iterable<E> incoming) {
		final Map<K, E> existingMap = new HashMap<>();
		for (E item : existing) {
			existingMap.put(keyExtractor.apply(item), item);
		}

		final Map<K, E> incomingMap = new HashMap<>();
		for (E item : incoming) {
			incomingMap.put(keyExtractor.apply(item), item);
		}

		final List<E> created = new ArrayList<>();
		final List<Pair<E, E>> updated = new ArrayList<>();
		final List<E> deleted = new ArrayList<>();

		for (Map.Entry<K, E> e : incomingMap.entrySet()) {
			K key = e.getKey();
			E value = e.getValue();
			if (existingMap.containsKey(key)) {
				updated.add(Pair.of(existingMap.get(key), value));
			} else {
				created.add(value);
			}
		}

		for (Map.Entry<K, E> e : existingMap.entrySet()) {
			if (!incomingMap.containsKey(e.getKey())) {
				deleted.add(e.getValue());
			}
		}

		return new MatchedEntities<>(created, updated, deleted);
	}

}
