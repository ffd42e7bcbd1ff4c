package com.tordarel.server.facade.api.misc;

import com.tordarel.commons.dirscanner.IgnoredFiles;

/**
 * 
 * Filter of files which will be ignored during scanning of folders.
 * This bean can be used in Spring configuration of listeners in java remote API. 
 * It will be used in initialization process to set that value to appropriate listener.
 * 
 */
public class FileFilter {

	protected IgnoredFiles ignoredFiles;

	public IgnoredFiles getIgnoredFiles() {
		return ignoredFiles;
	}

	public void setIgnoredFiles(IgnoredFiles ignoredFiles) {
		this.ignoredFiles = ignoredFiles;
	}
	
	/**
	 * Throws NullPointerException if setIgnoredFiles was never called.
	 */
	public void addIgnored(String glob) {
		this.ignoredFiles.addIgnored(glob);
	}
	
}
