/*
 * Lists data sets by building JPQL from an optional filter, a chained sort order and paging, then
 * prepares each result for use outside the entity manager by loading its permissions and owner.
 * Deletion re-reads the data set by id and removes it only when the row still exists.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.DataSetOrder;
import com.tordarel.server.facade.api.listing.DataSetsFilter;
import com.tordarel.server.persistent.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * DAO of the data sets of the Data Manager with their permissions. Loaded data sets get their owner
 * filled in.
 */
public class DataSetDao extends AbstractDao<DataSet> {

	private UserDao userDao;

	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public List<DataSet> findDataSets(DataSetsFilter filter, DataSetOrder order, int firstResult, int maxResults) {
		Map<String, Object> params = new HashMap<>();
		// The always-true condition lets every filter clause start with AND; a null filter lists
		// all data sets.
		StringBuilder jpql = new StringBuilder("SELECT d FROM DataSet d WHERE 1=1 ");
		if (filter != null) {
			if (filter.getId() != null) {
				jpql.append(" AND d.id = :id ");
				params.put("id", filter.getId());
			}
			if (filter.getCode() != null) {
				jpql.append(" AND d.code = :code ");
				params.put("code", filter.getCode());
			}
			if (filter.getOwnerId() != null) {
				jpql.append(" AND d.ownerId = :ownerId ");
				params.put("ownerId", filter.getOwnerId());
			}
			if (filter.getFullText() != null && !filter.getFullText().trim().isEmpty()) {
				jpql.append(" AND (LOWER(d.name) LIKE :fullText OR LOWER(d.code) LIKE :fullText OR LOWER(d.description) LIKE :fullText) ");
				// Trimmed, lowercased search text wrapped in % matches anywhere in the lowered
				// name, code or description; blank text adds no condition.
				params.put("fullText", "%" + filter.getFullText().trim().toLowerCase() + "%");
			}
		}
		List<String> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		for (DataSetOrder o = order; o != null; o = o.getNextOrder()) {
			keys.add(o.getOrderBy().persistentPropertyName());
			desc.add(o.isDescending());
		}
		appendOrder(jpql, "d", keys, desc);
		List<DataSet> result = list(jpql.toString(), params, firstResult, maxResults);
		for (DataSet dataSet : result) {
			loadLazyRelations(dataSet);
		}
		return result;
	}

	@Override
	public void delete(DataSet dataSet) {
		DataSet stored = getEntityManager().find(DataSet.class, dataSet.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	@Override
	protected void loadLazyRelations(DataSet dataSet) {
		if (dataSet == null) {
			return;
		}
		// Touching the size forces the lazy permission collection to load now, so it can be read
		// after the entity manager closes.
		dataSet.getDataSetPermissions().size();
		// The owner is looked up only when an owner id exists, none is set yet and a UserDao was
		// injected.
		if (dataSet.getOwnerId() != null && dataSet.getOwner() == null && userDao != null) {
			dataSet.setOwner(userDao.findById(dataSet.getOwnerId()));
		}
	}
}
