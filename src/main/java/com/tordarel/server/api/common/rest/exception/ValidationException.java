/*
 * Exception type for validation errors. All constructors forward to RestException unchanged, so
 * the message, optional cause and optional ResourceReference behave as in the base class and
 * getDetails() returns the reference or null.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A special kind of {@link RestException} to report validation errors.
 */
public class ValidationException extends RestException {

    private static final long serialVersionUID = -2403384289557650654L;

    public ValidationException(String message) {
        super(message);
    }
    
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets the caller name the resource whose input failed validation.
     */
    public ValidationException(String message, ResourceReference details) {
        super(message, details);
    }

    public ValidationException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }

}
