package com.tordarel.server.persistent.comparator;

import com.tordarel.server.persistent.Sandbox;

import java.util.Comparator;

/**
 * Orderings of {@link Sandbox} objects for lists shown to users.
 */
public enum SandboxComparator implements Comparator<Sandbox> {

	/** case-insensitive order by Name, nulls first */
	NAME {
		@Override
		public int compare(Sandbox o1, Sandbox o2) {
			// Both sandboxes must be non-null. Names that differ only in case compare as equal.
			return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(o1.getName(), o2.getName());
		}
	};
}
