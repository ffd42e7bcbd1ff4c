/*
 * PostgreSQL DDL dialect that keeps the default BIGINT and TIMESTAMP types and double-quote
 * quoting.
 */
package com.tordarel.server.datamanager.schema;

public class PostgreSqlSchema extends SqlSchemaDialect {

	@Override
	protected String getPrimaryKeyClause() {
		return "GENERATED ALWAYS AS IDENTITY PRIMARY KEY";
	}

	@Override
	protected String booleanType() {
		return "BOOLEAN";
	}

	@Override
	protected String textType() {
		return "TEXT";
	}

	@Override
	protected String varcharType(int length) {
		return "VARCHAR(" + length + ")";
	}
	
	/**
	 * DDL still quotes these names. Unquoted query references resolve to the same columns because
	 * every system column name is already lowercase.
	 */
	@Override
	public String quoteSystemColumnForQuery(SystemColumn sc) {
		// system columns are referenced without quotes
		return sc.getName();
	}
}
