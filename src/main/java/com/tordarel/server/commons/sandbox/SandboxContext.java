/*
 * Gives sandbox entries their root URI and access settings.
 */
package com.tordarel.server.commons.sandbox;

import java.net.URI;

interface SandboxContext {

	public URI getRootURI();

	public SandboxSettings getConfig();

}
