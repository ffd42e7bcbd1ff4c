/*
 * Oracle DDL dialect with identity primary keys, NUMBER(19) for long columns, NCLOB for text and
 * VARCHAR2 for bounded strings. It inherits double-quote quoting and the table layout from
 * SqlSchemaDialect.
 */
package com.tordarel.server.datamanager.schema;

import com.tordarel.server.persistent.DataSet;

import java.util.ArrayList;
import java.util.List;

public class OracleSchema extends SqlSchemaDialect {

	@Override
	protected String getPrimaryKeyClause() {
		return "GENERATED ALWAYS AS IDENTITY PRIMARY KEY";
	}

	@Override
	protected String booleanType() {
		return "BOOLEAN";
	}

	@Override
	protected String longType() {
		return "NUMBER(19)";
	}

	@Override
	protected String textType() {
		return "NCLOB";
	}

	@Override
	protected String varcharType(int length) {
		return "VARCHAR2(" + length + ")";
	}
	
	/**
	 * Keeps the inherited audit-then-data order and changes only the statement ending.
	 */
	@Override
	public List<String> getDropTableStatements(DataSet dataSet) {
		// tables are dropped with PURGE
		List<String> statements = super.getDropTableStatements(dataSet);
		List<String> purgeStatements = new ArrayList<>();
		for (String statement : statements) {
			purgeStatements.add(statement + " PURGE");
		}
		return purgeStatements ;
	}
}
