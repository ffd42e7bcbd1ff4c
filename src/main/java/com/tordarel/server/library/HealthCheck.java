package com.tordarel.server.library;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Entity class representing information about graph run as a scheduled health check.
 * 
 */
public class HealthCheck extends AbstractLibraryInfo {

	private static final long serialVersionUID = 1L;
	
	private Long healthCheckScheduleId;

	public HealthCheck() {
		super();
	}
	
	public Long getHealthCheckScheduleId() {
		return healthCheckScheduleId;
	}
	
	/**
	 * A null, empty or blank path means no job is defined.
	 */
	public boolean isJobDefined() {
		return !UnicodeBlanks.isBlank(getPath());
	}
	
	public void setHealthCheckScheduleId(Long healthCheckScheduleId) {
		this.healthCheckScheduleId = healthCheckScheduleId;
	}
	
}
