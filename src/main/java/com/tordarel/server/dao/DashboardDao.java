package com.tordarel.server.dao;

import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.Monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO of operations dashboards; their monitors are saved and deleted with them.
 */
public class DashboardDao extends AbstractDao<Dashboard> {

	/**
	 * @return all dashboards, by name
	 */
	@Override
	public List<Dashboard> findAll() {
		// Unlike the base findAll, the result is ordered by name.
		List<Dashboard> result = list("SELECT d FROM Dashboard d ORDER BY d.name", null, -1, -1);
		for (Dashboard dashboard : result) {
			loadLazyRelations(dashboard);
		}
		return result;
	}

	/**
	 * Saves a new dashboard with its new monitors. Monitors that still carry an id are copies of
	 * stored ones (a dashboard copy, see PersistenceService.copyDashboard), which the caller saves
	 * anew itself: the dashboard is saved without them and they are put back in its list.
	 */
	@Override
	public Dashboard create(Dashboard dashboard) {
		List<Monitor> monitors = new ArrayList<>(dashboard.getMonitors());
		dashboard.getMonitors().clear();
		for (Monitor monitor : monitors) {
			// Every monitor gets the back-reference, including those left out of the persist.
			monitor.setDashboard(dashboard);
			if (monitor.getId() == 0) {
				dashboard.getMonitors().add(monitor);
			}
		}
		Dashboard created = super.create(dashboard);
		// After persisting, the list is restored to all the original monitors in their original
		// order.
		created.getMonitors().clear();
		created.getMonitors().addAll(monitors);
		return created;
	}

	@Override
	public Dashboard update(Dashboard dashboard) {
		for (Monitor monitor : dashboard.getMonitors()) {
			// The back-reference is set before merge, so every merged monitor points to this
			// dashboard.
			monitor.setDashboard(dashboard);
		}
		return super.update(dashboard);
	}

	@Override
	public void delete(Dashboard dashboard) {
		// The lookup is by id, so a detached instance is never merged. A missing row means nothing
		// is removed.
		Dashboard stored = getEntityManager().find(Dashboard.class, dashboard.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	@Override
	protected void loadLazyRelations(Dashboard dashboard) {
		if (dashboard != null) {
			for (Monitor monitor : dashboard.getMonitors()) {
				// The state is recomputed on every load, including the results of create and
				// update.
				monitor.recomputeState();
			}
		}
	}
}
