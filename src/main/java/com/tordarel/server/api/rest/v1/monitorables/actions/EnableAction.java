/*
 * An action reference built from a given parent reference and the /enable segment.
 */
package com.tordarel.server.api.rest.v1.monitorables.actions;

import com.tordarel.server.api.common.rest.ResourceReference;

public class EnableAction extends ResourceReference {

    private static final long serialVersionUID = 1L;

    public static final String ENABLE_PATH = "/enable";

    public EnableAction(ResourceReference parent) {
        super(parent, ENABLE_PATH);
    }
}
