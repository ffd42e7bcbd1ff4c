/*
 * Exception type for conflicts. Each constructor forwards to the matching RestException
 * constructor, so the message, optional cause and optional ResourceReference behave the same as in
 * the base class.
 */
package com.tordarel.server.api.common.rest.exception;

import com.tordarel.server.api.common.rest.ResourceReference;

/**
 * A special kind of {@link RestException} to report conflicts
 */
public class ConflictException extends RestException {

    private static final long serialVersionUID = 5086511675246592204L;

    public ConflictException(String message) {
        super(message);
    }
    
    public ConflictException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The reference given here is what getDetails() later returns; the other forms leave it null.
     */
    public ConflictException(String message, ResourceReference details) {
        super(message, details);
    }

    public ConflictException(String message, ResourceReference details, Throwable cause) {
        super(message, details, cause);
    }
}
