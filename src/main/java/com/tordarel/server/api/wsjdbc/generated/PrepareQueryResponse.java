package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element wrapping the prepared query returned to the caller.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query" })
@XmlRootElement(name = "PrepareQueryResponse")
public class PrepareQueryResponse {

	// Required in the schema; null is still accepted here and would be omitted when marshalling.
	@XmlElement(required = true)
	protected PreparedQuery query;

	/**
	 * Gets the value of the query property.
	 */
	public PreparedQuery getQuery() {
		return query;
	}

	/**
	 * Sets the value of the query property.
	 */
	public void setQuery(PreparedQuery value) {
		this.query = value;
	}

}
