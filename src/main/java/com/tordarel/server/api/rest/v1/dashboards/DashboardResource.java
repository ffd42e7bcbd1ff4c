/*
 * Creates, reads, updates, deletes, clones and lists dashboards through a server facade,
 * converting between generated REST models and persistent dashboards. Each call passes the session
 * token to the facade. Security or resource failures become ResourceException, and dashboard
 * failures become MessageException. Incoming models are validated by toData and then turned into
 * new objects by toPersistent. Outgoing persistent objects go through toModel, which hands monitor
 * links to the injected MonitorResource. An update reads the stored dashboard first so its
 * monitors are kept, while creation always starts with an empty monitor list.
 */
package com.tordarel.server.api.rest.v1.dashboards;

import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.Dashboard;
import com.tordarel.server.api.rest.generated.v1.model.DashboardCollection;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.DashboardException;
import com.tordarel.server.persistent.Monitor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class DashboardResource extends BaseRestController {

    /**
     * This is set through setMonitorService, and toModel dereferences it, so it must be set before
     * any model conversion.
     */
    private MonitorResource monitorService;

    public Dashboard createDashboard(final Dashboard model) {
        try {
            // toData rejects a blank name or a null isDefault with MessageException before the
            // facade is reached.
            final com.tordarel.server.persistent.Dashboard dashboard = toPersistent(toData(model));
            return toModel(getServerFacade().createDashboard(getSessionToken(), dashboard));
        } catch (CloverSecurityException | ResourceException e) {
            throw new ResourceException("Could not create dashboard", e);
        } catch (DashboardException e) {
            throw new MessageException("Could not create dashboard", e);
        }
    }

    public Dashboard updateDashboard(final long dashboardId, final Dashboard model) {
        try {
            // The two-argument toData copies the stored monitors, so an update changes only name
            // and isDefault. The id is set afterwards because toPersistent builds a fresh object
            // without one.
            final com.tordarel.server.persistent.Dashboard dashboard = toPersistent(toData(dashboardId, model));
            dashboard.setId(dashboardId);
            return toModel(getServerFacade().updateDashboard(getSessionToken(), dashboard));
        } catch (CloverSecurityException | ResourceException e) {
            throw new ResourceException("Could not update dashboard", e);
        } catch (DashboardException e) {
            throw new MessageException("Could not update dashboard", e);
        }
    }

    public void deleteDashboard(final long dashboardId) {
        try {
            // A null result from the facade is reported as a conflict naming the requested id.
            if (getServerFacade().deleteDashboard(getSessionToken(), dashboardId) == null) {
                throw new ConflictException("Dashboard with id " + dashboardId + " was not found");
            }
        } catch (CloverSecurityException | ResourceException e) {
            throw new ResourceException("Could not delete dashboard", e);
        } catch (DashboardException e) {
            throw new MessageException("Could not delete dashboard", e);
        }
    }

    public Dashboard cloneDashboard(final long dashboardId) {
        // Only CloverSecurityException is caught here, and a null copy is reported as a conflict
        // with the requested id.
        try {
            final com.tordarel.server.persistent.Dashboard dashboard =
                    getServerFacade().copyDashboard(getSessionToken(), dashboardId);

            if (dashboard == null) {
                throw new ConflictException("Dashboard with id " + dashboardId + " was not found");
            }

            return toModel(dashboard);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not clone dashboard", e);
        }
    }

    public Dashboard getDashboard(final long dashboardId) {
        return toModel(findPersistentDashboard(dashboardId));
    }

    public DashboardCollection listDashboards() {
        try {
            return toCollection(getServerFacade().findDashboards(getSessionToken()));
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not list dashboards", e);
        }
    }

    public com.tordarel.server.persistent.Dashboard findPersistentDashboard(final long dashboardId) {
        try {
            final com.tordarel.server.persistent.Dashboard dashboard =
                    getServerFacade().findDashboard(getSessionToken(), dashboardId);

            // Get and update both go through this lookup, so a missing dashboard surfaces as
            // ConflictException for each of them.
            if (dashboard == null) {
                throw new ConflictException("Dashboard was not found");
            }
            return dashboard;
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not read dashboard", e);
        }
    }


    public Dashboard toModel(final com.tordarel.server.persistent.Dashboard dashboard) {
        final Dashboard model = new DashboardEndpoint(dashboard.getId()).newDashboard();
        model.setName(dashboard.getName());
        // The monitor list is copied into a new ArrayList before it is passed along with the
        // dashboard id.
        model.setMonitors(monitorService.toReferences(dashboard.getId(), new ArrayList<>(dashboard.getMonitors())));
        model.setIsDefault(dashboard.getIsDefault());
        return model;
    }

    public List<Dashboard> toModels(final List<com.tordarel.server.persistent.Dashboard> dashboards) {
        final List<Dashboard> models = new ArrayList<>();
        for (final com.tordarel.server.persistent.Dashboard dashboard : dashboards) {
            models.add(toModel(dashboard));
        }
        return models;
    }

    public DashboardCollection toCollection(final List<com.tordarel.server.persistent.Dashboard> dashboards) {
        final DashboardCollection collection = new DashboardEndpoint().newDashboardCollection();

        final List<Dashboard> models = toModels(dashboards);
        collection.setMembers(models);
        // The total equals the number of converted members, so an empty input gives an empty
        // collection with a total of 0.
        collection.setAtTotalItems(models.size());

        return collection;
    }

    /**
     * Holds validated input while it moves from the REST model to a new persistent dashboard.
     */
    private static class DashboardData {
        String name;
        List<Monitor> monitors;
        Boolean isDefault;
    }

    private DashboardData toData(final Dashboard dashboard) {
        final DashboardData data = new DashboardData();
        if (UnicodeBlanks.isBlank(dashboard.getName())) {
            throw new MessageException("Name of the dashboard is missing");
        }
        if (dashboard.getIsDefault() == null) {
            throw new MessageException("Invalid request: field 'isDefault' has invalid value [null]");
        }

        data.name = dashboard.getName();
        // New data always starts without monitors, and the update path replaces this list
        // afterwards.
        data.monitors = new ArrayList<>();
        data.isDefault = dashboard.getIsDefault();
        return data;
    }

    private DashboardData toData(final long dashboardId, final Dashboard model) {
        final DashboardData data = toData(model);
        data.monitors = new ArrayList<>(findPersistentDashboard(dashboardId).getMonitors());
        return data;
    }

    private com.tordarel.server.persistent.Dashboard toPersistent(final DashboardData data) {
        final com.tordarel.server.persistent.Dashboard dashboard = new com.tordarel.server.persistent.Dashboard();
        dashboard.setName(data.name);
        // Passing the monitors through a LinkedHashSet drops duplicates while keeping first-seen
        // order, so [a, b, a] becomes [a, b].
        dashboard.setMonitors(new ArrayList<>(new LinkedHashSet<>(data.monitors)));
        dashboard.setIsDefault(data.isDefault);
        return dashboard;
    }

    @Resource
    public void setMonitorService(final MonitorResource monitorResource) {
        this.monitorService = monitorResource;
    }
}
