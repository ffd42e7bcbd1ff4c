package com.tordarel.server.facade.api.exceptions;

/**
 * Marks exceptions about an already existing resource.
 */
public interface AlreadyExistsServerException {
}
