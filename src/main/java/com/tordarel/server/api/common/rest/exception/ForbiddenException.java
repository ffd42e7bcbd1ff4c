package com.tordarel.server.api.common.rest.exception;

/**
 * A special kind of {@link RestException} to report that the caller may not access the resource.
 * It is a {@link ResourceException}, so the REST exception handler answers it with 403.
 */
public class ForbiddenException extends ResourceException {

    private static final long serialVersionUID = 3385219436911372102L;

    /**
     * The message becomes the ApiError message; the handler sets the 403 status.
     */
    public ForbiddenException(String message) {
        super(message);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
