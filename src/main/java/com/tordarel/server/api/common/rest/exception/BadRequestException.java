package com.tordarel.server.api.common.rest.exception;

/**
 * A special kind of {@link RestException} to report a request that is malformed or incomplete. It
 * is a {@link MessageException}, so the REST exception handler answers it with 400.
 */
public class BadRequestException extends MessageException {

    private static final long serialVersionUID = -2915402370719734853L;

    /**
     * The message becomes the ApiError message; the handler sets the 400 status.
     */
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
