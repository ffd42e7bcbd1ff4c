/*
 * Holds the descriptive fields of one library as plain mutable strings with a getter and setter
 * each; nothing here checks, parses or defaults them, so every field stays null until set.
 */
package com.tordarel.server.library;

import java.io.Serializable;

/**
 * Identity of a library as its library.json describes it: name, version, author, description,
 * the product versions it works with and its initialization job.
 */
public class Descriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private String author;
	private String description;
	/**
	 * Both version bounds are kept as raw strings; this class compares neither with the running
	 * product, and either may stay null.
	 */
	private String minProductVersion;
	private String maxProductVersion;
	/**
	 * Stored exactly as given; its description is a separate field set on its own, so one can be
	 * null while the other is not.
	 */
	private String initializationJob;
	// filled in by the server from the initialization job's own description
	private String initializationJobDescription;

	/**
	 * Leaves every field null, so an instance can be built empty and then filled through the
	 * setters.
	 */
	public Descriptor() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMinProductVersion() {
		return this.minProductVersion;
	}

	public void setMinProductVersion(String minProductVersion) {
		this.minProductVersion = minProductVersion;
	}

	public String getMaxProductVersion() {
		return this.maxProductVersion;
	}

	public void setMaxProductVersion(String maxProductVersion) {
		this.maxProductVersion = maxProductVersion;
	}

	public String getInitializationJob() {
		return this.initializationJob;
	}

	public void setInitializationJob(String initializationJob) {
		this.initializationJob = initializationJob;
	}

	public String getInitializationJobDescription() {
		return this.initializationJobDescription;
	}

	public void setInitializationJobDescription(String initializationJobDescription) {
		this.initializationJobDescription = initializationJobDescription;
	}
}
