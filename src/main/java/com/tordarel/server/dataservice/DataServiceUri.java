package com.tordarel.server.dataservice;

/**
 * Immutable pair of a REST URI and a flag that marks requests for documentation instead of the
 * service itself.
 */
public class DataServiceUri {
	private final boolean documentation;
	private final String uri;
	
	public DataServiceUri(String uri) {
		this.documentation = false;
		this.uri = uri;
	}
	
	public DataServiceUri(boolean documentation, String uri) {
		this.documentation = documentation;
		this.uri = uri;
	}

	/**
	 * @param restBase A part of uri path, check if represents REST request or REST documentation request.
	 * @param uri The REST URI.
	 */
	public DataServiceUri(String restBase, String uri) {
		// Only these two exact bases mark a documentation request. Any other base, or null, gives
		// false.
		this.documentation = "/data-service-swagger".equals(restBase) || "/data-service-doc".equals(restBase);
		this.uri = uri;
	}
	
	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return the documentation
	 */
	public boolean isDocumentation() {
		return documentation;
	}
	
}
