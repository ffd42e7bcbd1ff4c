package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request identifying a connection and one schema whose tables are listed; elements are emitted in
 * propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle", "connectionHandle", "schema" })
@XmlRootElement(name = "GetTables")
public class GetTables {

	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;
	@XmlElement(required = true)
	protected String connectionHandle;
	// Required in the schema, so an empty string is the only way to send a blank schema; null
	// drops the element.
	@XmlElement(required = true)
	protected String schema;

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

	/**
	 * Gets the value of the schema property.
	 */
	public String getSchema() {
		return schema;
	}

	/**
	 * Sets the value of the schema property.
	 */
	public void setSchema(String value) {
		this.schema = value;
	}

}
