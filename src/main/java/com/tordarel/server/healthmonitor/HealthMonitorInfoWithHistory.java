package com.tordarel.server.healthmonitor;

import com.tordarel.server.persistent.InvocationRecord;

import java.io.Serializable;
import java.util.List;

public class HealthMonitorInfoWithHistory implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/*
	 * health monitor information
	 */
	private HealthMonitorInfo healthInfo;
	
	/*
	 * Records in HTTP Invocation TABLE which are in active health monitoring time window
	 */
	private List<InvocationRecord> records;

	public HealthMonitorInfo getHealthInfo() {
		return healthInfo;
	}

	public void setHealthInfo(HealthMonitorInfo healthInfo) {
		this.healthInfo = healthInfo;
	}

	public List<InvocationRecord> getRecords() {
		return records;
	}

	public void setRecords(List<InvocationRecord> records) {
		this.records = records;
	}
	
}
