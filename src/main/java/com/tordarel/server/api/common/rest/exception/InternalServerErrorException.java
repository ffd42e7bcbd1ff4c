package com.tordarel.server.api.common.rest.exception;

/**
 * A special kind of {@link RestException} to report a failure on the server side. No dedicated
 * handler maps it, so the REST exception handler's catch-all answers it with 500.
 */
public class InternalServerErrorException extends RestException {

    private static final long serialVersionUID = -6068129730442178316L;

    /**
     * Built as a plain Exception by the catch-all, so its 500 body always includes a stack.
     */
    public InternalServerErrorException(String message) {
        super(message);
    }

    public InternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
