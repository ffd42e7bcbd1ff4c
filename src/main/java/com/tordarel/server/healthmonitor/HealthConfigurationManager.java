package com.tordarel.server.healthmonitor;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

public class HealthConfigurationManager {

	private PersistenceService persistenceService;
	private HealthConfigurationValidator validator;
	private Cache cache;
	
	/**
	 * 
	 * @param configuration new configuration of health checker
	 * 
	 * @return server response with possible validation error messages,
	 * response bean will contain the same instance as the parameter {@code configuration} after it was modified 
	 */
	public Response<HealthConfiguration> updateHealthConfiguration(HealthConfiguration configuration) {
		// The validator may rewrite the failure status codes into their formatted form on the same
		// instance, so that is what gets persisted.
		Response<HealthConfiguration> response = validator.validate(configuration);
		if (response.isOk()) {
			response.setBean(persistenceService.updateHealthConfiguration(configuration));
			// Caches are reset only after a successful update, so a failed validation leaves both
			// the database and the cached jobs, schedules and listeners untouched.
			resetCaches();
		}
		return response;
	}
	
	private void resetCaches() {
		cache.resetDataServiceJobsCache(true);
		cache.resetSchedulesCache(true);
		cache.resetAllEventListenersCache(true);
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setHealthConfigurationValidator(HealthConfigurationValidator validator) {
		this.validator = validator;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
}
