package com.tordarel.server.dataservice.dataapp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything a data application's page needs to render its form and call its job: where to send
 * the request (server URL, path, methods), the form fields by parameter name, the script the app
 * injects and the server's time zone.
 */
public class DataAppDetail {

	/**
	 * Zero until set, as a primitive long.
	 */
	private long id;
	private String title;
	private String path;
	private String description;
	private String iconUrl;
	private String serverUrl;
	private String injectedJSFileContent;
	/**
	 * Both collections start empty rather than null. The getters return the stored objects and the
	 * setters keep the given ones, so changes on either side show through. The LinkedHashMap keeps
	 * fields in the order they were added.
	 */
	private List<String> methods = new ArrayList<>();
	private Map<String, ParameterInfo> fields = new LinkedHashMap<>();
	private String timeZone;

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

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getInjectedJSFileContent() {
		return injectedJSFileContent;
	}

	public void setInjectedJSFileContent(String injectedJSFileContent) {
		this.injectedJSFileContent = injectedJSFileContent;
	}

	public List<String> getMethods() {
		return methods;
	}

	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

	public Map<String, ParameterInfo> getFields() {
		return fields;
	}

	public void setFields(Map<String, ParameterInfo> fields) {
		this.fields = fields;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
}
