/*
 * A mutable bean with one getter and setter per field that summarises a data app for listing: id,
 * title, path, description, icon URL, HTTP methods, sandbox code and name, and category. It holds
 * no logic, so every value is exactly what the last setter stored.
 */
package com.tordarel.server.dataservice.dataapp;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of a data application (a published Data Service job with a form) as listed by the
 * data app REST controller.
 */
public class DataAppInfo {

	private long id;
	private String title;
	private String path;
	private String description;
	private String iconUrl;
	/**
	 * Starts as an empty list, so getMethods returns non-null until setMethods stores null.
	 */
	private List<String> methods = new ArrayList<>();
	private String sandboxCode;
	private String sandboxName;
	private String category;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public List<String> getMethods() {
		return methods;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show through
	 * getMethods.
	 */
	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	public String getSandboxName() {
		return sandboxName;
	}

	public void setSandboxName(String sandboxName) {
		this.sandboxName = sandboxName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
