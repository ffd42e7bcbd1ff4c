package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request naming one connection property to read; element order on the wire follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle", "connectionHandle", "property" })
@XmlRootElement(name = "GetJdbcConnectionProperty")
public class GetJdbcConnectionProperty {

	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;
	@XmlElement(required = true)
	protected String connectionHandle;
	// The enum is written as its string value, for example AUTO_COMMIT travels as "autoCommit"; an
	// unknown string cannot map to a constant.
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected JdbcConnectionProperty property;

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
	 * Gets the value of the property property.
	 */
	public JdbcConnectionProperty getProperty() {
		return property;
	}

	/**
	 * Sets the value of the property property.
	 */
	public void setProperty(JdbcConnectionProperty value) {
		this.property = value;
	}

}
