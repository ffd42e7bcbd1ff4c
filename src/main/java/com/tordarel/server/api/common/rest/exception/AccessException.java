/*
 * Exception type for access failures. Every constructor hands its arguments to RestException
 * unchanged, so an instance carries a message, an optional cause and, from the forms that take
 * one, a ResourceReference that getDetails() returns.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A special kind of {@link RestException} to report access exceptions.
 */
public class AccessException extends RestException {

    private static final long serialVersionUID = 7314944907458924964L;

    public AccessException(String message) {
        super(message);
    }
    
    public AccessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Without a cause, getCause() stays null and only the message and reference are kept.
     */
    public AccessException(String message, ResourceReference details) {
        super(message, details);
    }

    public AccessException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }
}
