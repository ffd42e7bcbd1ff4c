/*
 * Holds one sandbox's root directory, access flags and directory exclude patterns. A null root
 * makes directoryStream skip the sandbox checks, and a false flag makes entries report that they
 * lack that permission.
 */
package com.tordarel.server.commons.sandbox;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Sandbox physical connection setup.
 */
public class SandboxSettings implements Serializable {

	private static final long serialVersionUID = 1375754928112178659L;

	public final File root;
	public final boolean canRead;
	public final boolean canWrite;
	public final boolean canExecute;
	public final List<Pattern> excludePatterns;

	public SandboxSettings(File root, boolean canRead, boolean canWrite, boolean canExecute, List<Pattern> excludePatterns) {
		this.root = root;
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.canExecute = canExecute;
		this.excludePatterns = excludePatterns;
	}

}
