/*
 * An action reference built from a given parent reference and the /disable segment.
 */
package com.tordarel.server.api.rest.v1.monitorables.actions;

import com.tordarel.server.api.common.rest.ResourceReference;

public class DisableAction extends ResourceReference {

    private static final long serialVersionUID = 1L;

    public static final String DISABLE_PATH = "/disable";

    public DisableAction(ResourceReference parent) {
        super(parent, DISABLE_PATH);
    }
}
