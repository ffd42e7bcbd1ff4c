package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields bind directly and serialize in propOrder, so renaming a field changes the XML element
 * name and reordering the list changes the element order on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sessionToken", "adapterHandle", "connectionHandle", "catalog", "schemaPattern", "tablePattern",
	"columnPattern" })
@XmlRootElement(name = "GetDatabaseColumns")
public class GetDatabaseColumns {

	// Every element is marked required in the schema, but nothing here enforces it; a setter still
	// accepts null and marshalling simply omits the element.
	@XmlElement(required = true)
	protected String sessionToken;
	@XmlElement(required = true)
	protected String adapterHandle;
	@XmlElement(required = true)
	protected String connectionHandle;
	@XmlElement(required = true)
	protected String catalog;
	// The schema, table and column values are passed as patterns rather than exact names; how
	// wildcards are matched is decided by the service handling this request.
	@XmlElement(required = true)
	protected String schemaPattern;
	@XmlElement(required = true)
	protected String tablePattern;
	@XmlElement(required = true)
	protected String columnPattern;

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

	// This accessor pair carries no Javadoc, unlike the others; it still binds through the field,
	// not through these methods.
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
	 * Gets the value of the catalog property.
	 */
	public String getCatalog() {
		return catalog;
	}

	/**
	 * Sets the value of the catalog property.
	 */
	public void setCatalog(String value) {
		this.catalog = value;
	}

	/**
	 * Gets the value of the schemaPattern property.
	 */
	public String getSchemaPattern() {
		return schemaPattern;
	}

	/**
	 * Sets the value of the schemaPattern property.
	 */
	public void setSchemaPattern(String value) {
		this.schemaPattern = value;
	}

	/**
	 * Gets the value of the tablePattern property.
	 */
	public String getTablePattern() {
		return tablePattern;
	}

	/**
	 * Sets the value of the tablePattern property.
	 */
	public void setTablePattern(String value) {
		this.tablePattern = value;
	}

	/**
	 * Gets the value of the columnPattern property.
	 */
	public String getColumnPattern() {
		return columnPattern;
	}

	/**
	 * Sets the value of the columnPattern property.
	 */
	public void setColumnPattern(String value) {
		this.columnPattern = value;
	}

}
