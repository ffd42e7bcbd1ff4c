package com.tordarel.server.dao;

import com.tordarel.server.persistent.HealthConfiguration;

/**
 * DAO of health configurations; they are mostly saved with their triggers.
 */
public class HealthConfigurationDao extends AbstractDao<HealthConfiguration> {

	/**
	 * @return the configuration with the id, or null (also for a null id)
	 */
	public HealthConfiguration findHealthConfigurationById(Long id) {
		// A null id never reaches findById.
		return id == null ? null : findById(id);
	}

	/**
	 * Deletes the configuration with the id, if there is one.
	 */
	public void delete(Long id) {
		// Reloaded because remove needs a managed entity. A null or unknown id is a no-op.
		HealthConfiguration stored = id == null ? null : getEntityManager().find(HealthConfiguration.class, id);
		if (stored != null) {
			getEntityManager().remove(stored);
		}
	}
}
