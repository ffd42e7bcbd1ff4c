package com.tordarel.server.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.datamanager.schema.SystemColumn;
import com.tordarel.server.facade.api.exceptions.DataSetSecurityException;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.User;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.datamanager.DataSetRecord;
import org.junit.Test;

/**
 * Record operations of the data set manager, on a data set held in the cache and a record store
 * that keeps the cell updates it is asked for.
 */
public class DataSetManagerTest {

	/**
	 * Columns named in updateCell calls, in call order; a new list for each test instance.
	 */
	private final List<String> updatedColumns = new ArrayList<>();

	private DataSetManager manager(DataSet dataSet) {
		Map<String, DataSet> dataSets = new HashMap<>();
		dataSets.put(dataSet.getCode(), dataSet);
		DataSetManager manager = new DataSetManager();
		manager.setCache(new Cache() {
			@Override
			public Map<String, DataSet> getDataSetsByCode() {
				return dataSets;
			}
		});
		// readRecord returns the same record whatever it is asked for; every other method returns
		// null.
		manager.setDataManagerPersistence((DataManagerPersistence) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DataManagerPersistence.class }, (p, m, a) -> {
					if (m.getName().equals("readRecord")) {
						DataSetRecord record = new DataSetRecord();
						record.setColumnValue(SystemColumn.STATUS.getName(), DataSetRecord.Status.NEW.name());
						record.setColumnValue(SystemColumn.DELETED.getName(), false);
						return record;
					}
					if (m.getName().equals("updateCell")) {
						// The fourth argument of updateCell is taken as the column name.
						updatedColumns.add((String) a[3]);
					}
					return null;
				}));
		// Invalidation is a no-op, so a commit reaching it needs no statistics and sends no
		// cluster notification.
		manager.setDataSetStatsCache(new DataSetStatsCache() {
			@Override
			public void invalidateStatusCounts(DataSet dataSet, boolean sendClusterNotification) {
			}
		});
		return manager;
	}

	private static User user(long id, String name) {
		User user = new User();
		user.setId(id);
		user.setUsername(name);
		return user;
	}

	/** A user with no rights on the data set cannot commit its records. */
	@Test
	public void commitNeedsApproverPermission() {
		DataSet dataSet = new DataSet();
		dataSet.setCode("orders");
		dataSet.setEnabled(true);
		// The owner has id 1 and the committing user has id 2, and no permissions are set, so the
		// committer has no rights.
		dataSet.setOwner(user(1, "owner"));

		try {
			manager(dataSet).commitRecords(user(2, "reader"), "orders", Arrays.asList(5L), false, 7L);
			fail("records committed by a user without permission");
		} catch (DataSetSecurityException e) {
			// expected
		}
		// An empty list shows the permission check ran before any cell update.
		assertEquals(new ArrayList<String>(), updatedColumns);
	}
}
