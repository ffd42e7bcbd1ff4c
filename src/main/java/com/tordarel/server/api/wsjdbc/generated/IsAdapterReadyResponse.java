package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element carrying the readiness flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "out" })
@XmlRootElement(name = "IsAdapterReadyResponse")
public class IsAdapterReadyResponse {

	// As a primitive the flag always serializes, defaulting to false when never set.
	protected boolean out;

	/**
	 * Gets the value of the out property.
	 */
	public boolean isOut() {
		return out;
	}

	/**
	 * Sets the value of the out property.
	 */
	public void setOut(boolean value) {
		this.out = value;
	}

}
