package com.tordarel.server.facade;

import com.tordarel.server.facade.api.ServerFacadeInternal;

/**
 * The server facade: the Spring bean "serverFacade" behind the REST, SOAP, simple HTTP, WebDAV
 * and GUI layers. Each method resolves the caller's session token to a user, checks the
 * permission the operation needs and hands on to the server's managers.
 */
public abstract class ServerFacadeImpl implements ServerFacadeInternal {
}
