/*
 * Base state shared by server connections: a path, a job path, a Base64 form and a Properties bag
 * holding the connection settings. Subclasses read and extend the properties, and getLabel falls
 * back to the plain path.
 */
package com.tordarel.server.library.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Properties;

import javax.xml.bind.annotation.XmlTransient;

public abstract class AbstractConnection implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null, so addProperty and subclass lookups work before setProperties
	 * is ever called.
	 */
	protected Properties properties = new Properties();
	private String path;
	private String jobPath;
	private String base64representation;
	
	/**
	 * @return Label with path and brief description, not including details like host, user, etc
	 */
	public String getLabel() {
		return getPath();
	}
	
	public String getJobPath() {
		return jobPath;
	}

	@XmlTransient
	public void setJobPath(String jobPath) {
		this.jobPath = jobPath;
	}


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@JsonIgnore
	@XmlTransient
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Base64 representation of this connection.
	 */
	@JsonIgnore
	public String getBase64representation() {
		return base64representation;
	}

	public void setBase64representation(String base64representation) {
		this.base64representation = base64representation;
	}
	
	/**
	 * Keeps an existing entry: adding key a with "1" and then with "2" leaves "1" stored.
	 */
	public void addProperty(Object key, Object value) {
		properties.putIfAbsent(key, value);
	}
	
}
