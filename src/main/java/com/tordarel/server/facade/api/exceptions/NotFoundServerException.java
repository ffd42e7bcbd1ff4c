package com.tordarel.server.facade.api.exceptions;

/**
 * Marks exceptions about a missing resource.
 */
public interface NotFoundServerException {
}
