package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of running a query: its handle, an optional row count, a data flag and optional metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryResult", propOrder = { "handle", "rowsAffected", "hasData", "queryResultMetadata" })
public class QueryResult {

	@XmlElement(required = true)
	protected String handle;
	// Boxed so it can be left out entirely; null means no count was sent.
	protected Integer rowsAffected;
	// Primitive, so it always serializes and reads false when never set.
	protected boolean hasData;
	protected QueryResultMetadata queryResultMetadata;

	/**
	 * Gets the value of the handle property.
	 * 
	 */
	public String getHandle() {
		return handle;
	}

	/**
	 * Sets the value of the handle property.
	 * 
	 */
	public void setHandle(String value) {
		this.handle = value;
	}

	/**
	 * Gets the value of the rowsAffected property.
	 * 
	 */
	public Integer getRowsAffected() {
		return rowsAffected;
	}

	/**
	 * Sets the value of the rowsAffected property.
	 * 
	 */
	public void setRowsAffected(Integer value) {
		this.rowsAffected = value;
	}

	/**
	 * Gets the value of the hasData property.
	 * 
	 */
	public boolean isHasData() {
		return hasData;
	}

	/**
	 * Sets the value of the hasData property.
	 * 
	 */
	public void setHasData(boolean value) {
		this.hasData = value;
	}

	/**
	 * Gets the value of the queryResultMetadata property.
	 * 
	 */
	public QueryResultMetadata getQueryResultMetadata() {
		return queryResultMetadata;
	}

	/**
	 * Sets the value of the queryResultMetadata property.
	 * 
	 */
	public void setQueryResultMetadata(QueryResultMetadata value) {
		this.queryResultMetadata = value;
	}

}
