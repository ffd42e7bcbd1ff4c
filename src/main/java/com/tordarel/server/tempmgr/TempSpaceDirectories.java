package com.tordarel.server.tempmgr;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.utils.PropertyResolver;

import java.io.File;

/**
 * Where the directory of a temp space lies: its path with placeholders (system properties,
 * environment, server configuration) resolved, made absolute.
 */
public final class TempSpaceDirectories {

	/**
	 * Only static helpers, so no instances are made.
	 */
	private TempSpaceDirectories() {
	}

	/**
	 * @return the resolved, absolute directory of the temp space
	 */
	public static File resolveDirectory(ServerTempSpace tempSpace) {
		// The server properties are read on every call, so each call resolves the path against the
		// current configuration.
		String resolved = new PropertyResolver(ServerConfiguration.getInstance().getProperties()).resolve(tempSpace.getPath());
		// A relative path is made absolute against the JVM working directory.
		return new File(resolved).getAbsoluteFile();
	}

	/**
	 * @return the directory of the temp space, as shown and checked by the temp space manager
	 */
	public static File getDirectory(ServerTempSpace tempSpace) {
		return resolveDirectory(tempSpace);
	}

	/**
	 * @return the directory under which run directories of the temp space are created
	 */
	public static File rootDir(ServerTempSpace tempSpace) {
		// Same directory as getDirectory, so run directories lie directly in the temp space
		// directory.
		return resolveDirectory(tempSpace);
	}
}
