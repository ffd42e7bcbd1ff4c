package com.tordarel.server.dao;

import com.tordarel.server.persistent.Monitor;

/**
 * DAO of monitors (the items of operations dashboards).
 */
public class MonitorDao extends AbstractDao<Monitor> {

	@Override
	public void delete(Monitor monitor) {
		// Reloaded so a detached monitor can be deleted. An unknown id is ignored.
		Monitor stored = getEntityManager().find(Monitor.class, monitor.getId());
		if (stored != null) {
			// Removed from the dashboard's collection too, so a loaded dashboard no longer lists
			// the deleted monitor.
			if (stored.getDashboard() != null) {
				stored.getDashboard().getMonitors().remove(stored);
			}
			getEntityManager().remove(stored);
		}
	}

	/** Loads the monitored items and computes the monitor's state from them (its counts are read from the state). */
	@Override
	protected void loadLazyRelations(Monitor monitor) {
		monitor.recomputeState();
	}
}
