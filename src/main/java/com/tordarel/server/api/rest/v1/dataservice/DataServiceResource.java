/*
 * Turns data-service jobs held by the server facade into REST DataService models and collections.
 * Each public method calls the facade with the current session token and maps the returned
 * TriggerWrapper through toDataService. Facade security exceptions become ResourceException, while
 * a missing job, seen as a null result or an IllegalArgumentException from the facade, becomes
 * ConflictException. Status and alert level come from the inherited status builder, which asks
 * getTriggerLink for each trigger's reset-status URL.
 */
package com.tordarel.server.api.rest.v1.dataservice;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.DataService;
import com.tordarel.server.api.rest.generated.v1.model.DataServiceCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableExternalLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.v1.monitorables.AbstractMonitorableStatusBuilder;
import com.tordarel.server.api.rest.v1.monitorables.urls.DataServiceUrlBuilder;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DataServiceResource extends AbstractMonitorableStatusBuilder {

    /**
     * Hook for the inherited status builder: a trigger's status links to that trigger id's
     * reset-status sub-resource.
     */
    @Override protected String getTriggerLink(Trigger trigger) {
        return new ResetStatusEndpoint(trigger.getId()).getUrl();
    }

    public DataService getDataService(long id) {
        return toDataService(findDataServiceJob(id));
    }

    public DataServiceCollection listDataServices() {
        try {
            DataServiceJobFilter dsJobFilter = new DataServiceJobFilter();
            // The filter is passed as freshly constructed, and every wrapper returned is mapped
            // into the collection.
            List<TriggerWrapper> dataServiceWrappers = getServerFacade().findDataServiceJobWrappers(getSessionToken(), dsJobFilter, null, 0, -1);
            return toDataServiceCollection(dataServiceWrappers);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not list data services", e);
        }
    }

    /**
     * Only IllegalArgumentException from the facade is treated as "not found"; other runtime
     * exceptions pass through unchanged.
     */
    public DataService enableDataService(long id, boolean enable) {
        try {
            TriggerWrapper trigger = getServerFacade().enableDataService(getSessionToken(), id, enable);
            return toDataService(trigger);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not update data service", e);
        } catch (IllegalArgumentException e) {
            throw new ConflictException("Data service was not found", e);
        }
    }

    /**
     * Same mapping and error handling as enableDataService; only the facade call differs.
     */
    public DataService enableDataApp(long id, boolean enable) {
        try {
            TriggerWrapper trigger = getServerFacade().enableDataApp(getSessionToken(), id, enable);
            return toDataService(trigger);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not update data service", e);
        } catch (IllegalArgumentException e) {
            throw new ConflictException("Data service was not found", e);
        }
    }

    public DataService resetDataServiceHealth(long id) {
        try {
            // A null wrapper means no such service; the ConflictException thrown inside the try is
            // not a CloverSecurityException, so it leaves the method as is.
            TriggerWrapper trigger = getServerFacade().resetDataServiceHealthState(getSessionToken(), TriggerKey.createDataService(id));
            if (trigger == null) {
                throw new ConflictException("Data service was not found");
            }
            return toDataService(trigger);
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not reset data service status", e);
        }
    }

    public TriggerWrapper findDataServiceJob(long id) {
        // The endpoint is built before the try so that both the not-found and the security error
        // can carry this service's address.
        DataServiceEndpoint endpoint = new DataServiceEndpoint(id);
        try {
            TriggerWrapper dataService = getServerFacade().findDataServiceJobWrapper(getSessionToken(), id);
            if (dataService == null) {
                throw new ConflictException("Data service was not found", endpoint);
            }
            return dataService;
        } catch (CloverSecurityException e) {
            throw new ResourceException("Could not read data service", endpoint, e);
        }
    }

    /**
     * Works on a bare DataServiceJob, so the trigger message must be passed in; unlike
     * toDataService it sets no sandbox, trigger description or data-app flag.
     */
    public MonitorableReference toMonitorableReference(DataServiceJob job, Optional<String> triggerMessage) {
        DataServiceEndpoint endpoint = new DataServiceEndpoint(job.getId());
        MonitorableReference result = endpoint.createMonitorableReference();
        result.setName(job.getName());
        result.setEnabled(job.isEnabled());
        result.setAlertLevel(toMonitorableLevel(job.getAlertLevel()));
        result.setStatus(buildStatus(job, triggerMessage));
        result.setAtExternalLinks(buildExternalLinks(job));
        return result;
    }

    public DataService toDataService(TriggerWrapper dataServiceJobWrapper) {
        // The cast requires the wrapper to hold a DataServiceJob; any other trigger type fails
        // here with ClassCastException.
        DataServiceJob dataServiceJob = (DataServiceJob) dataServiceJobWrapper.getTrigger();
        DataService result = new DataServiceEndpoint(dataServiceJob.getId()).createDataService();
        result.setName(dataServiceJob.getName());
        result.setEnabled(dataServiceJob.isEnabled());
        result.setAlertLevel(toMonitorableLevel(dataServiceJob.getAlertLevel()));
        result.setStatus(buildStatus(dataServiceJob, dataServiceJobWrapper.getErrorMessage()));
        // When the job has no sandbox, relatedSandbox is left unset on the result.
        if (dataServiceJob.getSandboxOfTask().isPresent()) {
            result.setRelatedSandbox(getSandboxService().toReference(dataServiceJob.getSandboxOfTask().get()));
        }
        // The trigger description comes from the wrapper's name, not from the job.
        result.setTriggerDescription(dataServiceJobWrapper.getName());
        result.setAtExternalLinks(buildExternalLinks(dataServiceJob));
        result.setDataAppEnabled(dataServiceJob.isDataAppEnabled());
        return result;
    }
    
    private MonitorableExternalLinks buildExternalLinks(Trigger trigger) {
        MonitorableExternalLinks result = new MonitorableExternalLinks();
        // GUI detail and history links are both derived from the same trigger by
        // DataServiceUrlBuilder.
        DataServiceUrlBuilder urlBuilder = new DataServiceUrlBuilder(trigger);
        result.setGuiSelf(urlBuilder.getDetailUrl());
        result.setGuiHistory(urlBuilder.getHistoryUrl());
        return result;
    }

    /**
     * Totals always equal the number of mapped members: three wrappers give three members and a
     * total of 3, and an empty list gives an empty collection with total 0.
     */
    public DataServiceCollection toDataServiceCollection(List<TriggerWrapper> dataServiceJobWrappers) {
        DataServiceCollection result = new DataServiceEndpoint().createDataServiceCollection();
        ArrayList<DataService> members = new ArrayList<DataService>();
        for (TriggerWrapper dataServiceWrapper : dataServiceJobWrappers) {
            members.add(toDataService(dataServiceWrapper));
        }
        result.setMembers(members);
        result.setAtTotalItems(members.size());
        return result;
    }

}
