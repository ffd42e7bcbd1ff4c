package com.tordarel.server.dao;

import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Trigger;

/**
 * Gives new triggers (schedules, event listeners, data services) their health configuration before
 * they are saved.
 */
public final class HealthConfigurationCreator {

	/**
	 * Only static helpers; not meant to be instantiated.
	 */
	private HealthConfigurationCreator() {
	}

	/**
	 * Gives the trigger the default health configuration if it has none.
	 */
	public static HealthConfiguration create(Trigger trigger) {
		return create(trigger, null);
	}

	/**
	 * Gives the trigger a health configuration if it has none: a copy of the template (without its
	 * id), or the default one when the template is null. The default detects every error as a
	 * failure and runs no task.
	 *
	 * @return the trigger's health configuration
	 */
	public static HealthConfiguration create(Trigger trigger, HealthConfiguration template) {
		// An existing configuration is kept and the template is then ignored.
		if (trigger.getHealthConfiguration() != null) {
			return trigger.getHealthConfiguration();
		}
		HealthConfiguration configuration;
		if (template != null) {
			configuration = template.createCopy();
			// Id 0 makes the copy a new row instead of one pointing at the template's row.
			configuration.setId(0);
			if (configuration.getTask() != null) {
				// The task is copied as well, so the trigger does not share the template's task.
				configuration.setTask(configuration.getTask().createTransientCopy());
			}
		} else {
			configuration = new HealthConfiguration();
			configuration.setFailureDetectionStrategy(HealthConfiguration.FailureDetectionStrategy.EVERY_ERROR);
			configuration.setTaskEnabled(false);
		}
		trigger.setHealthConfiguration(configuration);
		return configuration;
	}
}
