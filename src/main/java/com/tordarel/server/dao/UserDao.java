/*
 * Reads users with JPA and, after loading, fills in each user's auto-managed groups by looking
 * codes up through the injected UserGroupDao. Listing, count and index share one filter builder;
 * the count uses count(DISTINCT u) to match the DISTINCT listing. findUserIndex reuses the listing
 * without group loading and scans for the user name.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.listing.UserOrder;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.utils.AutoManagedGroupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

/**
 * DAO of users. Loaded users get their auto-managed groups (which follow from the user itself, see
 * AutoManagedGroupUtils) filled in.
 */
public class UserDao extends AbstractDao<User> {

	public final static String BEAN_NAME = "userDao";

	private UserGroupDao userGroupDao;

	@Resource
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	/**
	 * @return the user with the user name, or null
	 */
	public User findUserByUsername(String username) {
		List<User> result = getEntityManager().createNamedQuery("UserFindByUsername", User.class)
				.setParameter("username", username).getResultList();
		if (result.isEmpty()) {
			return null;
		}
		// Only the first match is used and gets its groups filled in.
		User user = result.get(0);
		loadLazyRelations(user);
		return user;
	}

	public List<User> findUsers(UserFilter filter, UserOrder order, int firstResult, int maxResults) {
		return findUsers(filter, order, firstResult, maxResults, true);
	}

	/**
	 * @param loadAutoManagedGroups whether the auto-managed groups of the users are filled in (the
	 *        group DAO lists users without them to find the members of an auto-managed group)
	 */
	public List<User> findUsers(UserFilter filter, UserOrder order, int firstResult, int maxResults, boolean loadAutoManagedGroups) {
		Map<String, Object> params = new HashMap<>();
		// DISTINCT keeps each user once when the group join is added.
		StringBuilder jpql = new StringBuilder("SELECT DISTINCT u FROM User u ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		List<User> users = list(jpql.toString(), params, firstResult, maxResults);
		if (loadAutoManagedGroups) {
			for (User user : users) {
				loadLazyRelations(user);
			}
		}
		return users;
	}

	public int findUsersCount(UserFilter filter) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT count(DISTINCT u) FROM User u ");
		appendWhereConditions(filter, jpql, params);
		return count(jpql.toString(), params);
	}

	/**
	 * @return 0-based position of the user in the filtered and ordered list, -1 when the user does not
	 *         match the filter
	 */
	public int findUserIndex(UserFilter filter, UserOrder order, String username) {
		// A null user name throws NullPointerException here rather than simply matching nothing.
		Objects.requireNonNull(username);
		// Every matching user is loaded without groups, since only names are compared; the scan is
		// linear, and the user at list position 3 gives 3.
		List<User> users = findUsers(filter, order, -1, -1, false);
		for (int i = 0; i < users.size(); i++) {
			if (username.equals(users.get(i).getUsername())) {
				return i;
			}
		}
		return -1;
	}

	private void appendWhereConditions(UserFilter filter, StringBuilder jpql, Map<String, Object> params) {
		// The join has to precede WHERE, so it is decided before the conditions are written.
		if (filter != null && filter.getStandardGroup() != null) {
			jpql.append(" JOIN u.standardGroups g ");
		}
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getStandardGroup() != null) {
			jpql.append(" AND g.id = :groupId ");
			params.put("groupId", filter.getStandardGroup().getId());
		}
		// Only an explicit TRUE limits the list to enabled users; false and null add nothing.
		if (Boolean.TRUE.equals(filter.getEnabledOnly())) {
			jpql.append(" AND u.disabled = false ");
		}
		if (filter.getUsername() != null) {
			jpql.append(" AND u.username = :username ");
			params.put("username", filter.getUsername());
		}
		if (filter.getFilterExpression() != null && !filter.getFilterExpression().trim().isEmpty()) {
			jpql.append(" AND (UPPER(u.username) LIKE :expr OR UPPER(u.firstName) LIKE :expr OR UPPER(u.lastName) LIKE :expr OR UPPER(u.email) LIKE :expr) ");
			// The expression is trimmed and upper-cased, so " ann " becomes %ANN% and matches it
			// anywhere in the user name, first name, last name or email.
			params.put("expr", "%" + filter.getFilterExpression().trim().toUpperCase() + "%");
		}
	}

	private void appendOrderBy(UserOrder order, StringBuilder jpql) {
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		for (UserOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "u", keys, desc);
	}

	/**
	 * Fills in the auto-managed groups of the user.
	 */
	@Override
	protected void loadLazyRelations(User user) {
		if (user == null || userGroupDao == null) {
			return;
		}
		List<UserGroup> autoManaged = new ArrayList<>();
		// Codes with no stored group are skipped, so the list holds only groups that exist.
		for (String code : AutoManagedGroupUtils.getAutoManagedGroupCodes(user)) {
			UserGroup group = userGroupDao.findByCode(code, false);
			if (group != null) {
				autoManaged.add(group);
			}
		}
		user.setAutoManagedGroups(autoManaged);
		// Reading the size makes the lazy standard groups collection load while the entity manager
		// is still open.
		user.getStandardGroups().size();
	}
}
