package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element wrapping a table listing result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "out" })
@XmlRootElement(name = "GetTablesResponse")
public class GetTablesResponse {

	// This result is named out, while GetDatabaseColumnsResponse names the same type result; the
	// element names differ on the wire.
	@XmlElement(required = true)
	protected QueryResult out;

	/**
	 * Gets the value of the out property.
	 */
	public QueryResult getOut() {
		return out;
	}

	/**
	 * Sets the value of the out property.
	 */
	public void setOut(QueryResult value) {
		this.out = value;
	}

}
