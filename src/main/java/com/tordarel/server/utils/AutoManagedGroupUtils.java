package com.tordarel.server.utils;

import com.tordarel.server.persistent.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Utility class for dealing with auto-managed groups
 * (groups with membership dependent solely on property of user being checked, e.g. everyone).
 */
public final class AutoManagedGroupUtils {

	private AutoManagedGroupUtils() {}

	/**
	 * Filled once at class load and never changed, so every lookup below works against the same
	 * fixed set of codes.
	 */
	private static Map<String, Predicate<User>> autoManagedPredicates = createPredicates();

	private static Map<String, Predicate<User>> createPredicates() {
		Map<String, Predicate<User>> predicates = new HashMap<>();
		// Every user matches this code, so each user gets it from getAutoManagedGroupCodes.
		predicates.put("system_q2L1SfBv_everyone", user -> true);
		return predicates;
	}

	/**
	 * Tells if user is considered a member of group with the given {@code groupCode}.
	 * Works only for auto-managed groups.
	 * 
	 * @param groupCode
	 * @param user
	 * @return
	 */
	public static boolean containsAutoManagedUser(String groupCode, User user) {
		// An unknown code falls back to a predicate that always rejects, so a group that is not
		// auto-managed yields false instead of throwing.
		return autoManagedPredicates.getOrDefault(groupCode, u -> false).test(user);
	}

	/**
	 * Returns a list of automanaged group codes the user is a member of.
	 * 
	 * @param user
	 * @return
	 */
	public static List<String> getAutoManagedGroupCodes(User user) {
		List<String> groups = new ArrayList<>();
		// HashMap iteration order is unspecified, so the order of the returned codes is not
		// guaranteed.
		for (Map.Entry<String, Predicate<User>> predicate : autoManagedPredicates.entrySet()) {
			if (predicate.getValue().test(user)) {
				groups.add(predicate.getKey());
			}
		}
		return groups;
	}
	
	/**
	 * @param groupCode
	 * @return {@code true} iff group with the given {@code groupCode} is auto-managed
	 */
	public static boolean isAutoManaged(String groupCode) {
		return autoManagedPredicates.containsKey(groupCode);
	}

}
