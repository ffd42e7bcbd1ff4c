/*
 * Fetches data catalog content from the server facade, using the session token. Both come from
 * BaseRestController.
 */
package com.tordarel.server.api.datacatalog.rest.service;

import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;

public class CatalogContentService extends BaseRestController {

    public CatalogContent getCatalogContent() {
        try {
            return getServerFacade().getDataCatalogContent(getSessionToken());
        } catch (CloverSecurityException ex) {
            throw new ResourceException("Could not provide data catalog content", ex);
        }
    }

}
