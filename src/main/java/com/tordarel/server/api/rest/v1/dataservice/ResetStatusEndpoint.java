/*
 * Addresses one data service's reset-status sub-resource by nesting RESET_STATUS_PATH under that
 * service's DataServiceEndpoint for the given id.
 */
package com.tordarel.server.api.rest.v1.dataservice;

import com.tordarel.server.api.common.rest.ResourceReference;

public class ResetStatusEndpoint extends ResourceReference {

    private static final long serialVersionUID = 1L;
    public static final String RESET_STATUS_PATH = "/reset-status";

    public ResetStatusEndpoint(long id) {
        super(new DataServiceEndpoint(id), RESET_STATUS_PATH);
    }

}
