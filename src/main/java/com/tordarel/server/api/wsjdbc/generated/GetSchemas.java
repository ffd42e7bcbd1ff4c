package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request identifying a connection whose schemas are listed; it takes no filter, and elements
 * follow propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle", "connectionHandle" })
@XmlRootElement(name = "GetSchemas")
public class GetSchemas {

	// Marked required in the schema only; these setters accept null without complaint.
	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;
	@XmlElement(required = true)
	protected String connectionHandle;

	/**
	 * Gets the value of the sessionToken property.
	 */
	public String getSessionToken() {
		return sessionToken;
	}

	/**
	 * Sets the value of the sessionToken property.
	 */
	public void setSessionToken(String value) {
		this.sessionToken = value;
	}

	public String getAdapterHandle() {
		return adapterHandle;
	}

	public void setAdapterHandle(String adapterHandle) {
		this.adapterHandle = adapterHandle;
	}

	/**
	 * Gets the value of the connectionHandle property.
	 */
	public String getConnectionHandle() {
		return connectionHandle;
	}

	/**
	 * Sets the value of the connectionHandle property.
	 */
	public void setConnectionHandle(String value) {
		this.connectionHandle = value;
	}

}
