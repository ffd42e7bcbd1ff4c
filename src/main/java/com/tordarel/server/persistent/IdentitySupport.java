package com.tordarel.server.persistent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Comparison of objects by content ("identity") as opposed to equals(), which entities base on
 * their database ids. Used to tell whether an edited or imported object differs from the stored one.
 */
public final class IdentitySupport {

	/**
	 * Object able to tell whether another object has the same content. In XML (the items of a
	 * configuration import record) it is written as the concrete class it is.
	 */
	@XmlJavaTypeAdapter(AnyItemAdapter.class)
	public static interface IdentityTestSupport {

		/**
		 * @return true when the other object carries the same content as this one; database
		 *         identifiers are not compared unless the implementation says so
		 */
		boolean isIdentic(IdentityTestSupport other);
	}

	/**
	 * Binds {@link IdentityTestSupport} properties as any type, so that JAXB writes and reads the
	 * concrete classes the context knows (an interface cannot be bound itself).
	 */
	public static class AnyItemAdapter extends XmlAdapter<Object, IdentityTestSupport> {

		@Override
		public IdentityTestSupport unmarshal(Object value) {
			// Any unmarshalled value that does not implement the interface becomes null instead of
			// raising an error.
			return value instanceof IdentityTestSupport ? (IdentityTestSupport) value : null;
		}

		@Override
		public Object marshal(IdentityTestSupport value) {
			// Returned unchanged, so JAXB writes the concrete class, which must be known to the
			// context.
			return value;
		}
	}

	private IdentitySupport() {
	}

	public static boolean areIdentic(IdentityTestSupport o1, IdentityTestSupport o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		// Only o1's implementation is consulted; o2's rule is not asked.
		return o1.isIdentic(o2);
	}

	/**
	 * Dates are compared by their time value only, so a java.sql.Timestamp read from the database
	 * and a java.util.Date holding the same instant are identic.
	 */
	public static boolean areIdentic(Date d1, Date d2) {
		if (d1 == d2) {
			return true;
		}
		if (d1 == null || d2 == null) {
			return false;
		}
		return d1.getTime() == d2.getTime();
	}

	/**
	 * Collections are identic when they have the same size and their elements are pairwise
	 * identic: in iteration order for lists, in any order otherwise.
	 */
	public static boolean areIdentic(Collection<?> c1, Collection<?> c2) {
		if (c1 == c2) {
			return true;
		}
		if (c1 == null || c2 == null || c1.size() != c2.size()) {
			return false;
		}
		// Order counts only when both are lists. A list compared with a set is matched without
		// order.
		if (c1 instanceof List && c2 instanceof List) {
			Iterator<?> i1 = c1.iterator();
			Iterator<?> i2 = c2.iterator();
			while (i1.hasNext()) {
				// The sizes are equal, so i2 has an element for every element of i1.
				if (!areIdentic(i1.next(), i2.next())) {
					return false;
				}
			}
			return true;
		}
		// Matches are not consumed, so with duplicates only presence is checked: [a, a, b] and [a,
		// b, b] are identic here.
		return containsAllIdentic(c1, c2) && containsAllIdentic(c2, c1);
	}

	/**
	 * Every element of c1 is searched through all of c2, so the cost grows with the product of the
	 * sizes.
	 */
	private static boolean containsAllIdentic(Collection<?> c1, Collection<?> c2) {
		for (Object o1 : c1) {
			boolean found = false;
			for (Object o2 : c2) {
				if (areIdentic(o1, o2)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public static boolean areIdentic(Map<?, ?> m1, Map<?, ?> m2) {
		if (m1 == m2) {
			return true;
		}
		if (m1 == null || m2 == null || m1.size() != m2.size()) {
			return false;
		}
		for (Map.Entry<?, ?> e : m1.entrySet()) {
			// Keys are matched with equals and hashCode; only the values are compared by content.
			if (!m2.containsKey(e.getKey()) || !areIdentic(e.getValue(), m2.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * General comparison choosing the most specific rule for the runtime types of the arguments.
	 */
	public static boolean areIdentic(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1 instanceof IdentityTestSupport && o2 instanceof IdentityTestSupport) {
			return areIdentic((IdentityTestSupport) o1, (IdentityTestSupport) o2);
		}
		if (o1 instanceof Date && o2 instanceof Date) {
			return areIdentic((Date) o1, (Date) o2);
		}
		if (o1 instanceof Collection && o2 instanceof Collection) {
			return areIdentic((Collection<?>) o1, (Collection<?>) o2);
		}
		if (o1 instanceof Map && o2 instanceof Map) {
			return areIdentic((Map<?, ?>) o1, (Map<?, ?>) o2);
		}
		if (o1.getClass().isArray() && o2.getClass().isArray()) {
			// Wrapping each array in an Object[] lets deepEquals compare primitive and nested
			// arrays by content.
			return Arrays.deepEquals(new Object[] {o1}, new Object[] {o2});
		}
		// Strings, numbers, enums and all other types fall back to equals.
		return o1.equals(o2);
	}

	/**
	 * Like {@link #areIdentic(Object, Object)} for strings, but null and the empty string are
	 * considered the same.
	 */
	public static boolean areIdenticOrEmpty(String s1, String s2) {
		return Objects.equals(s1 == null ? "" : s1, s2 == null ? "" : s2);
	}

	/**
	 * @return true when both collections hold the same elements (by equals) the same number of
	 *         times, regardless of their order; null and an empty collection are the same
	 */
	public static boolean areCollectionsIdentic(Collection<?> c1, Collection<?> c2) {
		// Null and empty are treated alike on either side.
		if (c1 == null || c1.isEmpty()) {
			return c2 == null || c2.isEmpty();
		}
		if (c2 == null || c1.size() != c2.size()) {
			return false;
		}
		// Counts compare elements by equals and hashCode: [a, a, b] against [a, b, b] gives {a=2,
		// b=1} against {a=1, b=2}, which are not identic.
		return count(c1).equals(count(c2));
	}

	private static Map<Object, Integer> count(Collection<?> c) {
		Map<Object, Integer> counts = new HashMap<>();
		for (Object o : c) {
			counts.merge(o, 1, Integer::sum);
		}
		return counts;
	}

}
