package com.tordarel.server.dataservice;

/**
 * The OpenAPI (Swagger) specification of published Data Service endpoints, with the name the
 * downloaded file gets.
 */
public class DataServiceSwaggerFile {

	private final String fileName;
	private final String content;

	/**
	 * Neither argument is checked for null, and the getters return both exactly as they were
	 * passed in.
	 */
	public DataServiceSwaggerFile(String fileName, String content) {
		this.fileName = fileName;
		this.content = content;
	}

	/** File name without extension (the API name). */
	public String getFileName() {
		return fileName;
	}

	/** The specification in YAML. */
	public String getContent() {
		return content;
	}
}
