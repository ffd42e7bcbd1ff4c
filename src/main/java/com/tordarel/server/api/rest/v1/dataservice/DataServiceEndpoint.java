/*
 * Builds the REST model objects that describe data services, each stamped with a self URL from the
 * base reference and a type string taken from a generated model class name. The three constructors
 * address the whole collection, a single service by numeric id, or a service given by an existing
 * Reference. createDataService adds enable and disable action links derived from this endpoint,
 * while createMonitorableReference gives only the self URL and type. That short form is what
 * getReference returns to ReferenceProvider callers, and the collection variant uses the URL
 * prefix instead of the item URL.
 */
package com.tordarel.server.api.rest.v1.dataservice;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.DataService;
import com.tordarel.server.api.rest.generated.v1.model.DataServiceCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.api.rest.v1.monitorables.actions.DisableAction;
import com.tordarel.server.api.rest.v1.monitorables.actions.EnableAction;

public class DataServiceEndpoint extends ResourceReference implements ReferenceProvider {

    private static final long serialVersionUID = 1L;
    public static final String PATH = "/data-services";
    /**
     * The type string is the generated class's simple name, so renaming DataService or
     * DataServiceCollection changes the value sent to clients.
     */
    public static final String DATA_SERVICE_TYPE = DataService.class.getSimpleName();
    public static final String DATA_SERVICE_COLLECTION_TYPE = DataServiceCollection.class.getSimpleName();

    public DataServiceEndpoint() {
        super(ROOT, PATH);
    }

    public DataServiceEndpoint(long id) {
        super(ROOT, PATH, id);
    }

    public DataServiceEndpoint(Reference dataService) {
        // Takes the service address from an existing Reference instead of an id, so callers
        // holding only a reference can still build links.
        super(ROOT, PATH, dataService);
    }

    public DataService createDataService() {
        DataService result = new DataService();
        result.setAtSelf(getUrl());
        result.setAtType(DATA_SERVICE_TYPE);
        MonitorableLinks links = new MonitorableLinks();
        // The action objects are built from this endpoint, so the enable and disable URLs follow
        // this service's own URL and id.
        links.enable(new EnableAction(this).getUrl());
        links.disable(new DisableAction(this).getUrl());
        result.setAtLinks(links);
        return result;
    }

    public MonitorableReference createMonitorableReference() {
        MonitorableReference result = new MonitorableReference();
        result.setAtSelf(getUrl());
        result.setAtType(DATA_SERVICE_TYPE);
        return result;
    }

    public DataServiceCollection createDataServiceCollection() {
        DataServiceCollection result = new DataServiceCollection();
        // The collection points at getUrlPrefix rather than getUrl, so it uses the prefix URL
        // rather than one item's.
        result.setAtSelf(getUrlPrefix());
        result.setAtType(DATA_SERVICE_COLLECTION_TYPE);
        return result;
    }

    /**
     * ReferenceProvider callers get the short monitorable form without action links.
     */
    @Override public Reference getReference() {
        return createMonitorableReference();
    }

}
