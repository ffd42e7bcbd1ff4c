/*
 * Lists secret managers with a filter, an order and paging, finds where a name falls in that same
 * listing, and updates or deletes single managers. Both the list and the index query build their
 * WHERE part and ORDER BY part with the same two helpers. Because of that, an index from
 * findSecretManagerIndex is the position the manager has in findSecretManagers for the same filter
 * and order. Listed managers have their property and permission collections loaded.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.SecretManagerFilter;
import com.tordarel.server.facade.api.listing.SecretManagerOrder;
import com.tordarel.server.persistent.SecretManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO of secret managers with their properties and permissions.
 */
public class SecretManagerDao extends AbstractDao<SecretManager> {

	public List<SecretManager> findSecretManagers(SecretManagerFilter filter, SecretManagerOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT m FROM SecretManager m ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		List<SecretManager> result = list(jpql.toString(), params, firstResult, maxResults);
		// Loads both collections of each result, so callers can read them once the list has been
		// returned.
		for (SecretManager manager : result) {
			loadLazyRelations(manager);
		}
		return result;
	}

	public int findSecretManagersCount() {
		// Counts every manager; no filter is applied.
		return count("SELECT count(m) FROM SecretManager m", null);
	}

	/**
	 * @return 0-based position of the manager with the name in the filtered and ordered list, -1
	 *         when it does not match the filter
	 */
	public int findSecretManagerIndex(SecretManagerFilter filter, SecretManagerOrder order, String name) {
		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder("SELECT m.name FROM SecretManager m ");
		appendWhereConditions(filter, jpql, params);
		appendOrderBy(order, jpql);
		// Fetches the names of the whole filtered, ordered list, without paging. indexOf then
		// gives the first match, so for names [a, b, c] the name "c" gives 2, and a name that does
		// not match gives -1.
		List<String> names = list(jpql.toString(), params, -1, -1);
		return names.indexOf(name);
	}

	/**
	 * @throws EntityAlreadyDeletedException when the manager is not in the database any more
	 */
	@Override
	public SecretManager update(SecretManager manager) {
		// Checks that the row still exists before merging. When it is missing, the
		// EntityAlreadyDeletedException is thrown as the cause of an IllegalStateException.
		if (getEntityManager().find(SecretManager.class, manager.getId()) == null) {
			throw new IllegalStateException(new EntityAlreadyDeletedException("Secret manager #" + manager.getId() + " has already been deleted"));
		}
		return super.update(manager);
	}

	@Override
	public void delete(SecretManager manager) {
		// A manager that is no longer stored is ignored.
		SecretManager stored = getEntityManager().find(SecretManager.class, manager.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	@Override
	protected void loadLazyRelations(SecretManager manager) {
		if (manager != null) {
			// Calling size() touches each lazy collection so that it is loaded while the entity
			// manager is still open.
			manager.getProperties().size();
			manager.getPermissions().size();
		}
	}

	private void appendOrderBy(SecretManagerOrder order, StringBuilder jpql) {
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		// Builds keys and desc as parallel lists in chain order; a null order leaves both empty.
		for (SecretManagerOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "m", keys, desc);
	}

	private void appendWhereConditions(SecretManagerFilter filter, StringBuilder jpql, Map<String, Object> params) {
		jpql.append(" WHERE 1=1 ");
		if (filter == null) {
			return;
		}
		if (filter.getName() != null) {
			jpql.append(" AND m.name = :name ");
			params.put("name", filter.getName());
		}
		// A blank text adds no condition; other text is trimmed, lowercased and wrapped in %.
		if (filter.getFullText() != null && !filter.getFullText().trim().isEmpty()) {
			jpql.append(" AND LOWER(m.name) LIKE :fullText ");
			params.put("fullText", "%" + filter.getFullText().trim().toLowerCase() + "%");
		}
		// A null id list means no group restriction. An empty list does restrict: it becomes just
		// [-1].
		if (filter.getUserGroupIds() != null) {
			// Copies the list so that adding -1 leaves the filter's own list unchanged.
			List<Long> ids = new ArrayList<>(filter.getUserGroupIds());
			ids.add(-1L);
			jpql.append(" AND m.id IN (SELECT p.secretManager.id FROM SecretManagerPermission p WHERE p.userGroup.id IN (:groupIds)) ");
			params.put("groupIds", ids);
		}
	}
}
