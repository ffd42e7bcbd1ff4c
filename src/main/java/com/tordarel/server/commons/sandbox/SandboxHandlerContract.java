package com.tordarel.server.commons.sandbox;

import java.io.IOException;

/**
 * What a sandbox file operation handler offers besides the file operations: the access the
 * current user has to the sandbox behind a sandbox URL.
 */
public interface SandboxHandlerContract {

	/**
	 * @param providerUrl sandbox URL ({@code sandbox://code/path})
	 * @return root directory of the sandbox (when accessible on this node) and the user's access
	 *         rights to it
	 * @throws IOException when the URL cannot be resolved
	 */
	SandboxSettings resolveLocation(String providerUrl) throws IOException;

}
