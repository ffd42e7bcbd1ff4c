package com.tordarel.server.utils;

import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.persistent.enums.WranglerJobEventType;

/**
 * Conversions between the job-kind specific event types (graph, jobflow, wrangler job) through
 * the {@link GenericJobEventType} each of them stands for.
 */
public final class JobEventTypeUtils {

	private JobEventTypeUtils() {
	}

	public static GraphEventType getGraphEventType(JobEventType eventType) {
		return convert(eventType, GraphEventType.class);
	}

	public static JobflowEventType getJobflowEventType(JobEventType eventType) {
		return convert(eventType, JobflowEventType.class);
	}

	public static WranglerJobEventType getWranglerJobEventType(JobEventType eventType) {
		return convert(eventType, WranglerJobEventType.class);
	}

	/**
	 * Finds the event type by the name of its constant, looking through the graph, jobflow,
	 * wrangler job and generic event types in this order.
	 * 
	 * @throws IllegalArgumentException if no event type has this name
	 */
	public static JobEventType getInstance(String name) {
		// A name defined in several enums resolves to the first in this order, so the graph type
		// wins.
		JobEventType result = find(name, GraphEventType.class);
		if (result == null) {
			result = find(name, JobflowEventType.class);
		}
		if (result == null) {
			result = find(name, WranglerJobEventType.class);
		}
		if (result == null) {
			result = find(name, GenericJobEventType.class);
		}
		if (result == null) {
			throw new IllegalArgumentException("Unknown job event type: " + name);
		}
		return result;
	}

	private static <E extends Enum<E> & JobEventType> E find(String name, Class<E> type) {
		// A linear scan returns null where Enum.valueOf would throw, so the next type can be
		// tried.
		for (E e : type.getEnumConstants()) {
			if (e.name().equals(name)) {
				return e;
			}
		}
		return null;
	}

	private static <E extends Enum<E> & JobEventType> E convert(JobEventType eventType, Class<E> type) {
		// Null in, null out.
		if (eventType == null) {
			return null;
		}
		// An event type of the requested kind is returned unchanged.
		if (type.isInstance(eventType)) {
			return type.cast(eventType);
		}
		GenericJobEventType generic = eventType.getGenericJobEventType();
		// If several constants share the generic type, the first declared one is returned.
		for (E e : type.getEnumConstants()) {
			if (e.getGenericJobEventType() == generic) {
				return e;
			}
		}
		throw new IllegalArgumentException("Event type " + eventType.name() + " has no counterpart in " + type.getSimpleName());
	}

}
