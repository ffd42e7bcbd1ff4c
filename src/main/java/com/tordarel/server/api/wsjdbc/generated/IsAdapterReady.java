/*
 * JAXB root element IsAdapterReady that carries a session token and an adapter handle as two
 * required string elements, serialized in that order. It only holds values, with a plain get and
 * set method for each.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle" })
@XmlRootElement(name = "IsAdapterReady")
public class IsAdapterReady {

	// propOrder refers to this field by name, so renaming the field means changing the name there
	// too.
	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;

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

}
