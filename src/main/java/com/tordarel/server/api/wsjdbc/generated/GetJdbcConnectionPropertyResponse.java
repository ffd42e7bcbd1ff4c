package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element wrapping the value of one connection property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "out" })
@XmlRootElement(name = "GetJdbcConnectionPropertyResponse")
public class GetJdbcConnectionPropertyResponse {

	// Typed as Object because the value's type depends on the property requested, so callers must
	// cast after checking it.
	@XmlElement(required = true)
	protected Object out;

	/**
	 * Gets the value of the out property.
	 */
	public Object getOut() {
		return out;
	}

	/**
	 * Sets the value of the out property.
	 */
	public void setOut(Object value) {
		this.out = value;
	}

}
