/*
 * Renders a value recursively into one shared StringBuilder, so nested maps, collections and
 * arrays append in place instead of building and joining substrings.
 */
package com.tordarel.server.worker.commons.utils;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds the complete string form of values for {@link IToStringComplete#toStringComplete()}:
 * objects implementing it give their complete form, collections, maps and arrays are written
 * element by element, other objects by {@link String#valueOf(Object)}.
 */
public final class ToStringCompleteUtils {

	private ToStringCompleteUtils() {
	}

	public static String getObjectAsString(Object object) {
		StringBuilder sb = new StringBuilder();
		append(sb, object);
		return sb.toString();
	}

	/**
	 * IToStringComplete is checked first, so a map or collection that implements it uses its own
	 * form; null falls through to String.valueOf and gives "null". Example: a map from "a" to a
	 * list of 1 and 2 gives {a=[1, 2]}.
	 */
	private static void append(StringBuilder sb, Object object) {
		if (object instanceof IToStringComplete) {
			sb.append(((IToStringComplete) object).toStringComplete());
		} else if (object instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) object).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = it.next();
				append(sb, entry.getKey());
				sb.append('=');
				append(sb, entry.getValue());
				// The separator is added only when another entry follows, so the output has no
				// trailing ", ".
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append('}');
		} else if (object instanceof Collection) {
			sb.append('[');
			Iterator<?> it = ((Collection<?>) object).iterator();
			while (it.hasNext()) {
				append(sb, it.next());
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append(']');
		} else if (object != null && object.getClass().isArray()) {
			sb.append('[');
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				append(sb, Array.get(object, i));
			}
			sb.append(']');
		} else {
			sb.append(String.valueOf(object));
		}
	}
}
