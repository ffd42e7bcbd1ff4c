package com.tordarel.server.persistent.comparator;

import com.tordarel.server.persistent.User;

import java.util.Comparator;

/**
 * Orderings of {@link User} objects for lists shown to users.
 */
public enum UserComparator implements Comparator<User> {

	/** case-insensitive order by Username, nulls first */
	USERNAME {
		@Override
		public int compare(User o1, User o2) {
			// Both users must be non-null. "ann" and "Ann" compare as equal; a null name sorts
			// first.
			return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1.getUsername(), o2.getUsername());
		}
	};
}
