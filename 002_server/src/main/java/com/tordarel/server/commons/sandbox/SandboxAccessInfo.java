package com.tordarel.server.commons.sandbox;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The access a user has to a sandbox: the root directory of the sandbox when it is reachable on
 * this node ({@code null} otherwise), the read, write and execute rights, and the patterns of the
 * directories hidden in sandboxes.
 */
public class SandboxAccessInfo implements Serializable {

	private static final long serialVersionUID = 8402254862316617367L;

	private final File sandboxRoot;
	private final boolean readAccess;
	private final boolean writeAccess;
	private final boolean executeAccess;
	private final List<Pattern> ignoredDirPatterns;

	public SandboxAccessInfo(File sandboxRoot, boolean readAccess, boolean writeAccess, boolean executeAccess,
			List<Pattern> ignoredDirPatterns) {
		this.sandboxRoot = sandboxRoot;
		this.readAccess = readAccess;
		this.writeAccess = writeAccess;
		this.executeAccess = executeAccess;
		this.ignoredDirPatterns = ignoredDirPatterns != null ? new ArrayList<>(ignoredDirPatterns) : new ArrayList<Pattern>();
	}

	public File getSandboxRoot() {
		return sandboxRoot;
	}

	public boolean isReadAccess() {
		return readAccess;
	}

	public boolean isWriteAccess() {
		return writeAccess;
	}

	public boolean isExecuteAccess() {
		return executeAccess;
	}

	public List<Pattern> getIgnoredDirPatterns() {
		return Collections.unmodifiableList(ignoredDirPatterns);
	}

	/**
	 * @return {@code true} when the given directory name matches one of the ignored patterns
	 */
	public boolean isIgnoredDir(String dirName) {
		for (Pattern pattern : ignoredDirPatterns) {
			if (pattern.matcher(dirName).matches()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "SandboxAccessInfo[root=" + sandboxRoot + ", r=" + readAccess + ", w=" + writeAccess + ", x=" + executeAccess + "]";
	}
}
