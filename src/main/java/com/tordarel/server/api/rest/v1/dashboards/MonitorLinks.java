/*
 * Builds the URLs and @type values for a dashboard's monitors as generated REST model objects. The
 * one-argument constructor addresses the dashboard's monitor collection and the two-argument one a
 * single monitor. Each factory method returns a new model object with only @self and @type filled
 * in.
 */
package com.tordarel.server.api.rest.v1.dashboards;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Monitor;
import com.tordarel.server.api.rest.generated.v1.model.MonitorCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorReference;
import com.tordarel.server.api.rest.generated.v1.model.Reference;

public class MonitorLinks extends ResourceReference implements ReferenceProvider {

	private static final long serialVersionUID = 1L;

	public static final String MONITORS_PATH = "/monitors";

	public MonitorLinks(long dashboardId) {
		super(new DashboardEndpoint(dashboardId), MONITORS_PATH);
	}

	public MonitorLinks(long dashboardId, long monitorId) {
		super(new DashboardEndpoint(dashboardId), MONITORS_PATH, monitorId);
	}

	/**
	 * The values are the simple class names of the generated models, "Monitor" and
	 * "MonitorCollection".
	 */
	public static final String MONITOR_TYPE = Monitor.class.getSimpleName();
	public static final String MONITOR_COLLECTION_TYPE = MonitorCollection.class.getSimpleName();

	public Monitor newMonitor() {
		Monitor monitor = new Monitor();
		monitor.setAtSelf(getUrl());
		monitor.setAtType(MONITOR_TYPE);
		return monitor;
	}

	public MonitorReference newMonitorReference() {
		MonitorReference ref = new MonitorReference();
		ref.setAtSelf(getUrl());
		ref.setAtType(MONITOR_TYPE);
		return ref;
	}

	public MonitorCollection newMonitorCollection() {
		MonitorCollection collection = new MonitorCollection();
		// A collection points at the URL prefix, not at a single monitor's URL.
		collection.setAtSelf(getUrlPrefix());
		collection.setAtType(MONITOR_COLLECTION_TYPE);
		return collection;
	}

	@Override
	public Reference getReference() {
		return newMonitorReference();
	}

}
