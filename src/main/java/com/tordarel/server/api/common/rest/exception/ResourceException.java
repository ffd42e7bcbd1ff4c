/*
 * Exception type for resource errors, such as a failed server facade call wrapped with its cause.
 * Each constructor forwards to RestException, keeping message, cause and optional
 * ResourceReference.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A special kind of {@link RestException} to report resource errors.
 */
public class ResourceException extends RestException {

    private static final long serialVersionUID = -4682532952398713375L;

    public ResourceException(String message) {
        super(message);
    }

    /**
     * The cause stays reachable through getCause(), so the underlying failure is not lost when it
     * is rethrown as this unchecked type.
     */
    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(String message, ResourceReference details) {
        super(message, details);
    }

    public ResourceException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }
    
}
