/*
 * Column names of each data set's audit table, in the order SqlSchemaDialect creates them; getName
 * gives the unquoted name.
 */
package com.tordarel.server.datamanager.schema;

public enum AuditColumn {
	
	ID("id"),
	DATA_ROW_ID("data_row_id"),
	EVENT_TIMESTAMP("event_timestamp"),
	USERNAME("username"),
	COLUMN_NAME("column_name"),
	OLD_VALUE("old_value"),
	NEW_VALUE("new_value");
	
	private String name;
	
	private AuditColumn(String columnName) {
		this.name = columnName;
	}
	
	public String getName() {
		return name;
	}
}
