package com.tordarel.server.persistent.comparator;

import com.tordarel.server.persistent.UserGroup;

import java.util.Comparator;

/**
 * Orderings of {@link UserGroup} objects for lists shown to users.
 */
public enum UserGroupComparator implements Comparator<UserGroup> {

	/** case-insensitive order by Name, nulls first */
	NAME {
		@Override
		public int compare(UserGroup o1, UserGroup o2) {
			// Both groups must be non-null. Names that differ only in case compare as equal, and
			// null names come first.
			return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1.getName(), o2.getName());
		}
	};
}
