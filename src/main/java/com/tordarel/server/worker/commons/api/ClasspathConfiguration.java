package com.tordarel.server.worker.commons.api;

import java.io.Serializable;
import java.net.URL;

/**
 * A DTO object carrying job's (graph's) classpath from master to worker.
 */
public class ClasspathConfiguration implements Serializable{
	
	/**
	 * Arrays are stored and returned as given, without copying, so changing an array changes this
	 * configuration. Either array may be null if passed so.
	 */
	private final URL[] primaryUrls; 
	private final URL[] secondaryUrls;

	public ClasspathConfiguration(URL[] primaryUrls, URL[] secondaryUrls) {
		this.primaryUrls = primaryUrls;
		this.secondaryUrls = secondaryUrls;
	}

	public URL[] getPrimaryUrls() {
		return primaryUrls;
	}

	public URL[] getSecondaryUrls() {
		return secondaryUrls;
	}

}
