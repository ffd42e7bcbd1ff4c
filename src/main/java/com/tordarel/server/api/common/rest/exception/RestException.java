/*
 * Unchecked base for the REST exception types in this package. Its constructors are protected, so
 * instances come from subclasses or from code in this package, and an optional ResourceReference
 * travels alongside the usual message and cause.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A base class for REST web exception types.
 */
public class RestException extends RuntimeException {

    private static final long serialVersionUID = -1007352802544984822L;

    /**
     * Set only by the constructors that take a reference; otherwise it stays null and getDetails()
     * returns null.
     */
    private ResourceReference details = null;

    protected RestException(String message) {
        super(message);
    }
    
    protected RestException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Assigned after super(), so the reference is not part of getMessage().
     */
    protected RestException(String message, ResourceReference details) {
        super(message);
        this.details = details;
    }

    protected RestException(String message, ResourceReference details, Throwable cause) {
        super(message, cause);
        this.details = details;
    }

    /**
     * Details about the resource, that the request referred to
     */
    public ResourceReference getDetails() {
        return details;
    }
}
