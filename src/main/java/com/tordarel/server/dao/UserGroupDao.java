package com.tordarel.server.dao;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.listing.UserGroupFilter;
import com.tordarel.server.facade.api.listing.UserGroupOrder;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.OperationPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.utils.AutoManagedGroupUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * DAO for user groups. Update and delete refuse to leave the server without any group holding the
 * configuration_all permission.
 */
public class UserGroupDao extends AbstractDao<UserGroup> {
	
	public final static String ADMIN_GROUP_NAME = "Administrator";
	public final static String ADMIN_GROUP_CODE = "admin";
	public final static String EVERYONE_GROUP_NAME = "Everyone";
	public final static String EVERYONE_GROUP_CODE = "system_q2L1SfBv_everyone";
	public static final String MSG_ADMIN_GROUP_DESCRIPTION = "MSG_ADMIN_GROUP_DESCRIPTION";
	public static final String MSG_EVERYONE_GROUP_DESCRIPTION = "MSG_EVERYONE_GROUP_DESCRIPTION";
	public static final String MSG_CONFIGURATION_PERMISSION_MISSING = "MSG_CONFIGURATION_PERMISSION_MISSING";
	
	public final static String ALL_GROUP_NAME = "All users";
	public final static String ALL_GROUP_CODE = "all_users";
	
	private UserDao userDao;
	
	@Override
	public UserGroup create(UserGroup userGroup) {
		removeDeprecatedPermissions(userGroup);
		return super.create(userGroup);
	}
	
	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	
	@Override
	public UserGroup update(UserGroup newUserGroup) {
		// Runs before anything is merged, so a rejected update leaves the persistence context
		// untouched.
		checkConfigurationPermissionPreserved(newUserGroup, false);
		
		UserGroup origUserGroup = findById(newUserGroup.getId());
		
		// remove obsolete group_member records
		for (User oldUser : origUserGroup.getStandardUsers()) {
			// Clears the group from its old members' side of the membership, so that only the
			// users listed on the new group stay members after both merges.
			oldUser.getStandardGroups().remove(origUserGroup);
		}
		origUserGroup = getEntityManager().merge(origUserGroup);
		// Adds the group to each new member's own collection, which owns the membership, so on the
		// managed user; contains() keeps a user already in it from being added twice.
		for (User newUser : newUserGroup.getStandardUsers()) {
			User managedUser = getEntityManager().find(User.class, newUser.getId());
			if (!managedUser.getStandardGroups().contains(origUserGroup)) {
				managedUser.getStandardGroups().add(origUserGroup);
			}
		}
		
		//remove deprecated permissions - they shouldn't appear in parameter
		//but for sure
		removeDeprecatedPermissions(newUserGroup);
		
		//delete obsolete permissions
		Set<Long> origPermissions = new HashSet<Long>(origUserGroup.getPermissions().size());
		for (OperationPermission permission : origUserGroup.getPermissions().values()) {
			origPermissions.add(permission.getId());
		}
		Set<Long> newPermissions = new HashSet<Long>(origUserGroup.getPermissions().size());
		for (OperationPermission permission : newUserGroup.getPermissions().values()) {
			newPermissions.add(permission.getId());
		}
		// Permissions present on the stored group but absent from the new one are removed
		// explicitly, by id, before the new group is merged.
		for (Long permissionId : origPermissions) {
			if (!newPermissions.contains(permissionId)) {
				deleteOperationPermission(permissionId);
			}
		}
		
		// merge the new user group
		UserGroup result = getEntityManager().merge(newUserGroup);
		loadLazyRelations(result);
		return result;
	}
	
	/**
	 * With deleting false, this only checks when the saved group lacks configuration_all. It
	 * passes if any other group has it, and throws otherwise. The match is by id, so the group
	 * being saved or deleted never counts for itself.
	 */
	private void checkConfigurationPermissionPreserved(UserGroup saved, boolean deleting) {
		if (deleting || !saved.hasPermission(Operation.configuration_all)) {
			//check that at least one other group has configuration rights
			for (UserGroup group:getUserGroups()) {
				// Ids are compared with != rather than equals.
				if (group.getId() != saved.getId()) {
					if (group.hasPermission(Operation.configuration_all)) {
						return;
					}
				}
			}
			
			throw new IllegalArgumentException(getMessage(MSG_CONFIGURATION_PERMISSION_MISSING));
		}
	}

	private void deleteOperationPermission(Long permissionId) {
		OperationPermission permission = getEntityManager().find(OperationPermission.class, permissionId);
		getEntityManager().remove(permission);
	}
	
	/**
	 * Returns null when no group matches. getSingleResult throws NonUniqueResultException if more
	 * than one group shares the name.
	 */
	public UserGroup findByName(String name) {
		Query query = getEntityManager().createQuery("SELECT r FROM UserGroup r WHERE name=:paramName");
		query.setParameter("paramName", name);
		try {
			UserGroup result = (UserGroup)query.getSingleResult();
			loadLazyRelations(result);
			return result;
		} catch (NoResultException e) {
			return null;
		}
	}
	
	/**
	 * Find user group by code. Lazy relations will be populated. 
	 * @param code
	 * @return
	 */
	public UserGroup findByCode(String code) {
		return findByCode(code, true);
	}
	
	/**
	 * Find user group by code with the possibility of skipping loading the users list
	 * of an auto-managed group.
	 * @param code
	 * @param populateUsers whether to load the users of an auto-managed group
	 * @return
	 */
	public UserGroup findByCode(String code, boolean populateUsers) {
		Query query = getEntityManager().createQuery("SELECT r FROM UserGroup r WHERE code=:paramCode");
		query.setParameter("paramCode", code);
		try {
			UserGroup result = (UserGroup)query.getSingleResult();
			loadLazyRelations(result, populateUsers);
			return result;
		} catch (NoResultException e) {
			return null;
		}
	}

	@Override
	public void delete(UserGroup userGroup) {
		checkConfigurationPermissionPreserved(userGroup, true);

		// This is a fresh find by id rather than the caller's instance, because remove needs a
		// managed entity.
		UserGroup group = findById(userGroup.getId());
		if (!getEntityManager().contains(group)) {
			group = findById(userGroup.getId());
		}
		// Sandbox permissions are deleted by a bulk JPQL DELETE before the group itself is
		// removed.
		deleteSandboxPermissions(group.getId());
		// The membership is owned by the users' side, so the group is taken out of each member's
		// groups; removing the group alone leaves its user_group_mapping rows.
		for (User member : group.getStandardUsers()) {
			member.getStandardGroups().remove(group);
		}
		getEntityManager().remove(group);
	}
	
	private void deleteSandboxPermissions(long userGroupId) {
		getEntityManager().createQuery("DELETE FROM SandboxPermission sp WHERE sp.userGroupId = :id")
			.setParameter("id", userGroupId)
			.executeUpdate();
	}

	public List<UserGroup> getUserGroups() {
		return findUserGroups(null, null, -1, -1);
	} 
	
	/**
	 * Returns user groups matching given filter in given order.
	 * @param filter user group filter, may be null
	 * @param order order by clause, may be null
	 * @param firstResult zero-based index of first result to be returned, negative values start at the first result
	 * @param maxResults maximal number of results to be returned. Negative values return all results.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<UserGroup> findUserGroups(UserGroupFilter filter, UserGroupOrder order, int firstResult, int maxResults) {
		StringBuilder sbQuery = new StringBuilder("SELECT r FROM UserGroup r ");
		Map<String, Object> params = new HashMap<String, Object>();
		appendWhereConditions(filter, sbQuery, params);
		appendOrderBy(order, sbQuery);
		Query query = getEntityManager().createQuery(sbQuery.toString());
		// A value of -1 or below leaves the offset or limit unset, which is how getUserGroups
		// fetches every group.
		if (firstResult > -1) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > - 1) {
			query.setMaxResults(maxResults);
		}
		DaoHelper.addQueryParams(query, params);
		List<UserGroup> result = query.getResultList();

		for(UserGroup ug:result){
			loadLazyRelations(ug);
		}

		return result;
	}
	
	/**
	 * Returns 0-based index of user group with given code in a list of all user groups matching the
	 * given filter and ordered by given order clause.
	 * @param filter the same filter as passed to {@link #findUserGroups(UserGroupFilter, UserGroupOrder, int, int)}
	 * @param order the same order as passed to {@link #findUserGroups(UserGroupFilter, UserGroupOrder, int, int)}
	 * @param userGroupCode
	 * @return -1 if user group is not found or does not match the filter
	 */
	public int findUserGroupIndex(UserGroupFilter filter,  UserGroupOrder order, String userGroupCode) {
		Objects.requireNonNull(userGroupCode);
		Objects.requireNonNull(order);
		
		// The caller's filter is copied so that setting the code does not change it. The count
		// query below still uses the original filter.
		UserGroupFilter userGroupFilter = (filter != null) ? filter.createCopy() : new UserGroupFilter();
		userGroupFilter.setCode(userGroupCode);
		
		// This first query fetches the target group to get its sort-key values. An empty result
		// means the code does not exist or does not pass the filter.
		List<UserGroup> result = findUserGroups(userGroupFilter, order, 0, 1);
		
		if (result.isEmpty()) {
			return -1;
		}
		
		// find number of preceding user groups
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder query = new StringBuilder("SELECT count(*) FROM UserGroup r ");
		appendWhereConditions(filter, query, params);
		// This relies on appendWhereConditions always emitting "WHERE 1=1", so an AND can always
		// follow.
		query.append(" AND (");
		UserGroupOrder.OrderBy orderBy = order.getOrderBy();
		// Descending order counts larger values as preceding. The persistent property name doubles
		// as the parameter name.
		query.append("r." + orderBy.persistentPropertyName() + (order.isDescending() ? " > " : " < ") + ":" + orderBy.persistentPropertyName());
		params.put(orderBy.persistentPropertyName(), orderBy.getPropertyValue(result.get(0)));
		if (order.getNextOrder() != null) {
			// The tie-break uses the same parameter as the primary comparison, which already holds
			// the target's value.
			query.append(" OR (r." + orderBy.persistentPropertyName() + " = :" + orderBy.persistentPropertyName());
			UserGroupOrder nextOrder = order.getNextOrder();
			UserGroupOrder.OrderBy nextOrderBy = nextOrder.getOrderBy();
			query.append(" AND r." + nextOrderBy.persistentPropertyName() + (nextOrder.isDescending() ? " > " : " < ") + ":" + nextOrderBy.persistentPropertyName() + ")");
			params.put(nextOrderBy.persistentPropertyName(), nextOrderBy.getPropertyValue(result.get(0)));
		}
		query.append(") ");
		Query countQuery = getEntityManager().createQuery(query.toString());
		DaoHelper.addQueryParams(countQuery, params);
		
		Object count = countQuery.getSingleResult();
		if (count instanceof Number) {
			return ((Number) count).intValue();
		} else {
			return -1;
		}
	}
	
	@Override
	protected void loadLazyRelations(UserGroup entity) {
		loadLazyRelations(entity, true);
	}

	@SuppressFBWarnings(value="RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT",
			justification="We want to load the list of elements while ignoring the return value")
	private void loadLazyRelations(UserGroup entity, boolean populateUsers) {
		if (entity.isAutoManaged()) {
			if (populateUsers) {
				List<User> users = userDao.findUsers(null, null, 0, Integer.MAX_VALUE, false);
				entity.setAutoManagedUsers(users.stream()
						.filter(user -> AutoManagedGroupUtils.containsAutoManagedUser(entity.getCode(), user))
						.collect(Collectors.toList()));
			}
		}else {
			entity.getStandardUsers().size();
		}
		entity.getPermissions().size();
		entity.getPermissions().keySet();
	}

	private void appendWhereConditions(UserGroupFilter filter,
			StringBuilder query, Map<String, Object> params) {
		// The always-true predicate lets every optional condition, here and in findUserGroupIndex,
		// start with AND.
		query.append(" WHERE 1=1 ");
		if (filter != null) {
			if (!StringUtils.isEmpty(filter.getFilterExpression())) {
				query.append(" AND (UPPER(r.name) LIKE :filterExpression OR UPPER(r.code) LIKE :filterExpression OR UPPER(r.description) LIKE :filterExpression) ");
				// Matching is a case-insensitive substring match, done by uppercasing both sides
				// and wrapping the term in %.
				params.put("filterExpression", "%" +  filter.getFilterExpression().toUpperCase() + "%");
			}
			if (!UnicodeBlanks.isBlank(filter.getCode())) {
				query.append(" AND r.code = :paramCode ");
				params.put("paramCode", filter.getCode());
			}
		}
	}
	
	private void appendOrderBy(UserGroupOrder order, StringBuilder query) {
		if (order != null) {
			query.append("ORDER BY ");
			// This orders by the enum constant's name(), which differs from the
			// persistentPropertyName() used in findUserGroupIndex.
			query.append(order.getOrderBy().name() + " ");
			if (order.isDescending()) {
				query.append("DESC ");
			}
		}
	}
	
	/**
	 * Strips every permission whose Operation is marked deprecated, so deprecated operations are
	 * never stored.
	 */
	private static void removeDeprecatedPermissions(UserGroup userGroup) {
		for (Operation operation : Operation.values()) {
			if (operation.isDeprecated()) {
				userGroup.getPermissions().remove(operation);
			}
		}
	}
	
	private String getMessage(String pattern) {
		return Msg.getMsg(pattern);
	}
}
