/*
 * Describes the fixed columns that every data table carries ahead of user columns. Each constant
 * holds the physical column name, a display label, a description, a layout type and a default
 * visibility. translateToLayoutColumn turns a constant into a read-only layout column flagged as
 * system. SqlSchemaDialect uses that flag to skip the column when it emits user columns.
 */
package com.tordarel.server.datamanager.schema;

import com.tordarel.server.datamanager.DataSetLayout;

public enum SystemColumn {
	
	ID(
			"_id", 
			"ID", 
			"Identifier of row unique within Data Set", 
			DataSetLayout.ColumnMetadataType.LONG,
			DataSetLayout.ColumnVisibility.HIDDEN_BY_DEFAULT),
	STATUS(
			"_status", 
			"Status", 
			"Status of the row", 
			DataSetLayout.ColumnMetadataType.STRING, 
			DataSetLayout.ColumnVisibility.VISIBLE_BY_DEFAULT),
	DELETED(
			"_deleted", 
			"Deleted", 
			"Marker saying whether row is deleted or not",
			DataSetLayout.ColumnMetadataType.BOOLEAN, 
			DataSetLayout.ColumnVisibility.NEVER_VISIBLE),
	CREATED_BY_RUN_ID(
			"_created_by_run_id", 
			"Loaded by job run id", 
			"Identifies the job execution which loaded the row",
			DataSetLayout.ColumnMetadataType.LONG, 
			DataSetLayout.ColumnVisibility.HIDDEN_BY_DEFAULT),
	CREATED_TIMESTAMP(
			"_created_timestamp", 
			"Loaded timestamp", 
			"Timestamp when the row was loaded to the data set", 
			DataSetLayout.ColumnMetadataType.DATE, 
			DataSetLayout.ColumnVisibility.NEVER_VISIBLE),
	COMMITTED_TIMESTAMP(
			"_committed_timestamp", 
			"Committed timestamp", 
			"Timestamp when the row was committed", 
			DataSetLayout.ColumnMetadataType.DATE, 
			DataSetLayout.ColumnVisibility.NEVER_VISIBLE),
	MESSAGES(
			"_messages", 
			"Messages", 
			"Optional messages that accompany the row, every message is tied to a specific cell",
			DataSetLayout.ColumnMetadataType.STRING, 
			DataSetLayout.ColumnVisibility.NEVER_VISIBLE);
	
	
	/**
	 * Physical column name, prefixed with an underscore; it is used in DDL, in queries and in sort
	 * keys.
	 */
	private String name;
	private String label;
	private String description;
	/**
	 * Type and visibility feed only the layout column; the DDL types of these columns are fixed in
	 * SqlSchemaDialect.
	 */
	private DataSetLayout.ColumnMetadataType type;
	private DataSetLayout.ColumnVisibility visibility;
	
	private SystemColumn(String columnName, String label, String description,
			DataSetLayout.ColumnMetadataType type,
			DataSetLayout.ColumnVisibility visibility) {
		this.name = columnName;
		this.label = label;
		this.description = description;
		this.type = type;
		this.visibility = visibility;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Builds a new column on each call, always non-editable and with no list name.
	 */
	public DataSetLayout.ColumnMetadata translateToLayoutColumn() {
		DataSetLayout.ColumnMetadata column = new DataSetLayout.ColumnMetadata();
		column.setName(this.name);
		column.setLabel(this.label);
		column.setDescription(this.description);
		column.setType(this.type);
		column.setVisibility(this.visibility);
		column.setEditable(false);
		column.setSystem(true);
		column.setListName(null);
		return column;
	}
}
