/*
 * SQL Server DDL dialect with IDENTITY keys, BIT booleans, DATETIME2 timestamps, NVARCHAR text and
 * bracket quoting.
 */
package com.tordarel.server.datamanager.schema;

public class SqlServerSchema extends SqlSchemaDialect {

	@Override
	protected String getPrimaryKeyClause() {
		return "IDENTITY PRIMARY KEY";
	}

	@Override
	protected String booleanType() {
		return "BIT";
	}
	
	@Override
	protected String timestampType() {
		return "DATETIME2";
	}
	
	@Override
	protected String textType() {
		return "NVARCHAR(MAX)";
	}

	@Override
	protected String varcharType(int length) {
		return "NVARCHAR(" + length + ")";
	}

	/**
	 * Overriding this changes every name the base class quotes, table names included.
	 */
	@Override
	public String quoteIdentifier(String identifier) {
		return "[" + identifier + "]";
	}

}
