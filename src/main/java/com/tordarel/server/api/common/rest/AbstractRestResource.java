package com.tordarel.server.api.common.rest;

/**
 * Base of the REST resources that serve the web applications' own APIs (Wrangler). It gives them
 * the facade, the caller's session token and the checked-call helpers of
 * {@link BaseRestController}.
 */
public abstract class AbstractRestResource extends BaseRestController {

}
