// Stand-in for the ETL engine's file operations: location of the OpenSSH client configuration used by SFTP connections.
package org.jetel.component.fileoperation.pool;

import java.io.File;

public final class SFTPOpenSSHConfig {

	private static volatile String openSSHConfigPath;

	private SFTPOpenSSHConfig() {
	}

	public static void setOpenSSHConfigPath(String path) {
		openSSHConfigPath = path == null || path.trim().isEmpty() ? null : path.trim();
	}

	public static String getOpenSSHConfigPath() {
		return openSSHConfigPath;
	}

	/** The configuration file, or null when none is set or it does not exist. */
	public static File getOpenSSHConfigFile() {
		String path = openSSHConfigPath;
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return file.isFile() ? file : null;
	}
}
