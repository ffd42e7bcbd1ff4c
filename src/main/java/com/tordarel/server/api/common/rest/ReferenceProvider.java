package com.tordarel.server.api.common.rest;

import com.tordarel.server.api.rest.generated.v1.model.Reference;

/**
 * Provides an OpenAPI {@link Reference} to the corresponding REST resource.
 */
public interface ReferenceProvider<R extends Reference> {

    /**
     * Called to get the reference that points at this resource.
     */
    public R getReference();
}
