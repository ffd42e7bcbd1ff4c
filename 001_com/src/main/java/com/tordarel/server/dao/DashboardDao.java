package com.tordarel.server.dao;

import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.Monitor;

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
		List<Dashboard> result = list("SELECT d FROM Dashboard d ORDER BY d.name", null, -1, -1);
		for (Dashboard dashboard : result) {
			loadLazyRelations(dashboard);
		}
		return result;
	}

	@Override
	public Dashboard create(Dashboard dashboard) {
		for (Monitor monitor : dashboard.getMonitors()) {
			monitor.setDashboard(dashboard);
		}
		return super.create(dashboard);
	}

	@Override
	public Dashboard update(Dashboard dashboard) {
		for (Monitor monitor : dashboard.getMonitors()) {
			monitor.setDashboard(dashboard);
		}
		return super.update(dashboard);
	}

	@Override
	public void delete(Dashboard dashboard) {
		Dashboard stored = getEntityManager().find(Dashboard.class, dashboard.getId());
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}

	@Override
	protected void loadLazyRelations(Dashboard dashboard) {
		if (dashboard != null) {
			dashboard.getMonitors().size();
		}
	}
}
