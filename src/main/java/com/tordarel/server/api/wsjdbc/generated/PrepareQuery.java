package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to prepare a query on an open connection; elements follow propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle", "connectionHandle", "query" })
@XmlRootElement(name = "PrepareQuery")
public class PrepareQuery {

	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;
	@XmlElement(required = true)
	protected String connectionHandle;
	// The query text is carried as a plain string and is required by the schema; null drops the
	// element.
	@XmlElement(required = true)
	protected String query;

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
	 * Gets the value of the query property.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets the value of the query property.
	 */
	public void setQuery(String value) {
		this.query = value;
	}

}
