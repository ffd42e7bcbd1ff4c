/*
 * Adapts the generic lifecycle callbacks of LifecycleAwareBase to typed HealthConfiguration
 * operations. The overridden created, updated and deleted cast their argument and call the typed
 * methods. Those typed methods hand the object to the base class's own implementations through
 * super, so either entry point reaches the same base logic once. Validation goes instead to the
 * injected HealthConfigurationValidator. That validator must be set through the setter before
 * validateAttributes or validateConfiguration is called.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.healthmonitor.HealthConfigurationValidator;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

public class HealthConfigurationService extends LifecycleAwareBase {
	
	private HealthConfigurationValidator healthConfigurationValidator;
	
	public Response<HealthConfiguration> createConfiguration(
			HealthConfiguration dataServiceConfiguration) {
		// super is required here: calling this.created would re-enter the override below and
		// recurse without end; the same holds for deleted and updated.
		return super.created(dataServiceConfiguration);
	}

	public Response<HealthConfiguration> deleteConfiguration(
			HealthConfiguration dataServiceConfiguration) {
		return super.deleted(dataServiceConfiguration);
	}

	public Response<HealthConfiguration> updateConfiguration(
			HealthConfiguration dataServiceConfiguration) {
		return super.updated(dataServiceConfiguration);
	}

	public Response<HealthConfiguration> validateConfiguration(HealthConfiguration dataServiceConfiguration) {
		return healthConfigurationValidator.validate(dataServiceConfiguration);
	}
	
	/**
	 * @param dataServiceConfigurationValidator the healthConfigurationValidator to set
	 */
	@Resource
	public void setHealthConfigurationValidator(
			HealthConfigurationValidator dataServiceConfigurationValidator) {
		this.healthConfigurationValidator = dataServiceConfigurationValidator;
	}

	/**
	 * Casts without checking, so any argument that is not a HealthConfiguration fails with
	 * ClassCastException; the other three overrides behave the same way.
	 */
	@Override
	public Response deleted(Object sourceBean) {
		return deleteConfiguration((HealthConfiguration) sourceBean);
	}

	@Override
	public Response updated(Object sourceBean) {
		return updateConfiguration((HealthConfiguration) sourceBean);
	}

	@Override
	public Response created(Object sourceBean) {
		return createConfiguration((HealthConfiguration) sourceBean);
	}

	@Override
	public Response validateAttributes(Object sourceBean) {
		return validateConfiguration((HealthConfiguration) sourceBean);
	}

}
