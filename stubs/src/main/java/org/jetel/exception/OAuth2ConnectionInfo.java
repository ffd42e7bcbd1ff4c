// Stand-in for the ETL engine's description of an OAuth2 connection of a graph and whether it is authorised.
package org.jetel.exception;

import java.io.Serializable;

public class OAuth2ConnectionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String config;
	private boolean authorized;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}
}
