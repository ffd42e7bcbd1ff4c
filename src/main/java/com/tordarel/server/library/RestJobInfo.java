/*
 * Describes a REST job a library exposes. Besides the inherited path and description it holds the
 * endpoint name, URL path and list of HTTP methods, set through the full constructor or setters.
 * The methods list is stored as given, not copied, and may be null.
 */
package com.tordarel.server.library;

import java.util.List;

public class RestJobInfo extends AbstractLibraryInfo {

	private static final long serialVersionUID = 1L;

	private String urlPath;
	private String endpointName;
	private List<String> methods;

	public RestJobInfo() {
	}

	public RestJobInfo(String path, String description, String endpointName, String urlPath, List<String> methods) {
		setPath(path);
		setDescription(description);
		setEndpointName(endpointName);
		setUrlPath(urlPath);
		setMethods(methods);
	}

	public String getUrlPath() {
		return this.urlPath;
	}

	public String getEndpointName() {
		return this.endpointName;
	}

	public List<String> getMethods() {
		return this.methods;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}

	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

}
