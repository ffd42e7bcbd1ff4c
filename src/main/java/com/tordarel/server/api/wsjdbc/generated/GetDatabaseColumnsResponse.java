package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element wrapping the answer to a GetDatabaseColumns request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "result" })
@XmlRootElement(name = "GetDatabaseColumnsResponse")
public class GetDatabaseColumnsResponse {

	// Declared required in the schema, yet a null value is allowed here and would be left out of
	// the XML.
	@XmlElement(required = true)
	protected QueryResult result;

	/**
	 * Gets the value of the result property.
	 */
	public QueryResult getResult() {
		return result;
	}

	/**
	 * Sets the value of the result property.
	 */
	public void setResult(QueryResult value) {
		this.result = value;
	}

}
