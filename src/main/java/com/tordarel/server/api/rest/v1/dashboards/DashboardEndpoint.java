/*
 * Builds REST references for dashboards, either the whole collection or one dashboard by id, and
 * uses them to seed generated response models with a self link and a type name.
 */
package com.tordarel.server.api.rest.v1.dashboards;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Dashboard;
import com.tordarel.server.api.rest.generated.v1.model.DashboardCollection;

public class DashboardEndpoint extends ResourceReference {

    private static final long serialVersionUID = 1L;

    public static final String DASHBOARDS_PATH = "/dashboards";

    public static final String DASHBOARD_TYPE = Dashboard.class.getSimpleName();

    public static final String DASHBOARD_COLLECTION_TYPE = DashboardCollection.class.getSimpleName();


    /**
     * The collection uses this no-id form, and a single dashboard uses the id form below.
     */
    public DashboardEndpoint() {
        super(ROOT, DASHBOARDS_PATH);
    }

    public DashboardEndpoint(final long id) {
        super(ROOT, DASHBOARDS_PATH, id);
    }

    public Dashboard newDashboard() {
        final Dashboard dashboard = new Dashboard();
        // A single dashboard's self link comes from getUrl(), whereas a collection uses
        // getUrlPrefix(). isDefault starts as false until the caller overwrites it.
        dashboard.setAtSelf(getUrl());
        dashboard.setAtType(DASHBOARD_TYPE);
        dashboard.setIsDefault(Boolean.FALSE);
        return dashboard;
    }

    public DashboardCollection newDashboardCollection() {
        final DashboardCollection collection = new DashboardCollection();
        collection.setAtSelf(getUrlPrefix());
        collection.setAtType(DASHBOARD_COLLECTION_TYPE);
        return collection;
    }
}
