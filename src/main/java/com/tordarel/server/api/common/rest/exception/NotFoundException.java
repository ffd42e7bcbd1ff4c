/*
 * Exception type for a missing resource. All constructors forward to RestException, which stores
 * the message, the optional cause and the optional ResourceReference returned by getDetails().
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A special kind of {@link RestException} to report a missing resource
 */
public class NotFoundException extends RestException {

    private static final long serialVersionUID = 9029502011277532845L;

    public NotFoundException(String message) {
        super(message);
    }
    
    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Callers can attach the reference of the resource that was looked up; the single-message
     * forms leave it null.
     */
    public NotFoundException(String message, ResourceReference details) {
        super(message, details);
    }

    public NotFoundException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }
}
