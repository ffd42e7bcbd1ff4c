/*
 * Generates the DDL for a data set's two tables, a data table and an audit table. Subclasses
 * supply the database-specific types, key clause and quoting. getCreateTableStatements builds both
 * CREATE TABLE statements from the type hooks. The same quoting and table-name helpers also serve
 * query builders such as OrderByBuilder. Table names are the data set code plus a suffix, quoted,
 * so the code length is capped by getMaxBaseNameLength.
 */
package com.tordarel.server.datamanager.schema;

import com.tordarel.server.datamanager.DataSetLayout;
import com.tordarel.server.persistent.DataSet;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public abstract class SqlSchemaDialect {
	
	public static final String AUDIT_SUFFIX = "_audit";
	public static final String DATA_SUFFIX = "_data";
	
	/**
	 * Appended after every column definition; the last one is cut off before the closing
	 * parenthesis.
	 */
	private static final String SEPARATOR = ", ";

	/**
	 * DECIMAL(32, 10) allows 22 digits before the decimal point and 10 after it.
	 */
	public static final int DECIMAL_PRECISION = 32;
	public static final int DECIMAL_SCALE = 10;
	private static final int STATUS_LENGTH = 16;
	private static final int USERNAME_LENGTH = 64;
	private static final int COLUMN_NAME_LENGTH = 64;
	
	private static final String NOT_NULL = " NOT NULL";
	
	/**
	 * Returns the data table first, then the audit table, because the audit table's foreign key
	 * references the data table. Example: a data set with code sales and one STRING column note
	 * gives CREATE TABLE "sales_data" (..., "note" TEXT) under PostgreSQL.
	 */
	public List<String> getCreateTableStatements(DataSet dataSet) {
		List<String> statements = new ArrayList<>();
		
		StringBuilder dataTableDDL = new StringBuilder();
		dataTableDDL.append("CREATE TABLE ").append(dataTableName(dataSet)).append(" (");
		dataTableDDL.append(quoteSystemColumn(SystemColumn.ID)).append(" ").append(longType()).append(" ").append(getPrimaryKeyClause()).append(SEPARATOR);
		dataTableDDL.append(quoteSystemColumn(SystemColumn.STATUS)).append(" ").append(varcharType(STATUS_LENGTH)).append(NOT_NULL).append(SEPARATOR);
		dataTableDDL.append(quoteSystemColumn(SystemColumn.DELETED)).append(" ").append(booleanType()).append(NOT_NULL).append(SEPARATOR);
		dataTableDDL.append(quoteSystemColumn(SystemColumn.CREATED_BY_RUN_ID)).append(" ").append(longType()).append(NOT_NULL).append(SEPARATOR);
		dataTableDDL.append(quoteSystemColumn(SystemColumn.CREATED_TIMESTAMP)).append(" ").append(timestampType()).append(NOT_NULL).append(SEPARATOR);
		// COMMITTED_TIMESTAMP is nullable
		dataTableDDL.append(quoteSystemColumn(SystemColumn.COMMITTED_TIMESTAMP)).append(" ").append(timestampType()).append(SEPARATOR);
		dataTableDDL.append(quoteSystemColumn(SystemColumn.MESSAGES)).append(" ").append(textType()).append(SEPARATOR);
		// Layout columns map to SQL types through sqlTypeFor and are nullable. A type without a
		// mapping throws, and no statements are returned.
		for (DataSetLayout.ColumnMetadata column : dataSet.getLayout().getColumns()) {
			if (column.isSystem()) {
				// system columns were already added
				continue;
			}
			DataSetLayout.ColumnMetadataType dataType = column.getType();
			String columnDDL = sqlTypeFor(dataType); 
			dataTableDDL.append(quoteIdentifier(column.getName())).append(" ").append(columnDDL).append(SEPARATOR);
		}
		// Removes the trailing ", " (two characters) left after the last column.
		dataTableDDL.setLength(dataTableDDL.length() - SEPARATOR.length());
		dataTableDDL.append(")");
		statements.add(dataTableDDL.toString());
		
		StringBuilder auditTableDDL = new StringBuilder();
		auditTableDDL.append("CREATE TABLE ").append(auditTableName(dataSet)).append(" (");
		auditTableDDL.append(quoteAuditColumn(AuditColumn.ID)).append(" ").append(longType()).append(" ").append(getPrimaryKeyClause()).append(SEPARATOR);
		// Deleting a data row cascades to its audit rows through this key.
		auditTableDDL.append(quoteAuditColumn(AuditColumn.DATA_ROW_ID)).append(" ").append(longType()).append(" ").append(foreignKeyClause(dataSet)).append(SEPARATOR);
		auditTableDDL.append(quoteAuditColumn(AuditColumn.EVENT_TIMESTAMP)).append(" ").append(timestampType()).append(NOT_NULL).append(SEPARATOR);
		auditTableDDL.append(quoteAuditColumn(AuditColumn.USERNAME)).append(" ").append(varcharType(USERNAME_LENGTH)).append(NOT_NULL).append(SEPARATOR);
		auditTableDDL.append(quoteAuditColumn(AuditColumn.COLUMN_NAME)).append(" ").append(varcharType(COLUMN_NAME_LENGTH)).append(NOT_NULL).append(SEPARATOR);
		auditTableDDL.append(quoteAuditColumn(AuditColumn.OLD_VALUE)).append(" ").append(textType()).append(SEPARATOR);
		auditTableDDL.append(quoteAuditColumn(AuditColumn.NEW_VALUE)).append(" ").append(textType()).append(SEPARATOR);
		auditTableDDL.setLength(auditTableDDL.length() - SEPARATOR.length());
		auditTableDDL.append(")");
		statements.add(auditTableDDL.toString());
		
		return statements;
	}

	private String sqlTypeFor(DataSetLayout.ColumnMetadataType metadataType) {
		switch (metadataType) {
		case BOOLEAN:
			return booleanType();
		case DATE:
			return timestampType();
		case DECIMAL:
			return decimalType();
		case LONG:
			return longType();
		case STRING:
			return textType();
		default:
			throw new UnsupportedOperationException("Not implemented: type " + metadataType.name() + " in create data table schema");
		}
	}

	/**
	 * Drops the audit table first because it references the data table.
	 */
	public List<String> getDropTableStatements(DataSet dataSet) {
		List<String> statements = new ArrayList<>();
		statements.add("DROP TABLE IF EXISTS " + auditTableName(dataSet));
		statements.add("DROP TABLE IF EXISTS " + dataTableName(dataSet));
		return statements;
	}

	protected abstract String getPrimaryKeyClause();
	
	/**
	 * Mandatory reference to the data table's ID; ON DELETE CASCADE removes a row's audit records
	 * along with the row.
	 */
	protected String foreignKeyClause(DataSet dataSet) {
		return "REFERENCES " + dataTableName(dataSet) + " (" + quoteSystemColumn(SystemColumn.ID) + ") ON DELETE CASCADE NOT NULL";
	}
	
	protected abstract String booleanType();
	
	protected String longType() {
		return "BIGINT";
	}
	
	protected String decimalType() {
		return "DECIMAL(" + DECIMAL_PRECISION + ", " + DECIMAL_SCALE + ")";
	}
	
	protected String timestampType() {
		return "TIMESTAMP";
	}
	
	protected abstract String textType();
	
	protected abstract String varcharType(int length);

	/**
	 * Wraps the identifier in double quotes without changing its case or content; SqlServerSchema
	 * overrides this with brackets.
	 */
	public String quoteIdentifier(String identifier) {
		return "\"" + identifier + "\"";
	}
	
	public String quoteSystemColumn(SystemColumn systemColumn) {
		return quoteIdentifier(systemColumn.getName());
	}
	
	public String quoteAuditColumn(AuditColumn auditColumn) {
		return quoteIdentifier(auditColumn.getName());
	}
	
	/**
	 * Hook for query text, separate from DDL quoting. It defaults to the same quoting, and
	 * PostgreSqlSchema returns the bare name.
	 */
	public String quoteSystemColumnForQuery(SystemColumn systemColumn) {
		return quoteSystemColumn(systemColumn);
	}
	
	public String dataTableName(DataSet dataSet) {
		return quoteIdentifier(dataSet.getCode() + DATA_SUFFIX);
	}
	
	public String auditTableName(DataSet dataSet) {
		return quoteIdentifier(dataSet.getCode() + AUDIT_SUFFIX);
	}
	
	/**
	 * With suffixes _audit (6 characters) and _data (5), this returns 63 - 6 = 57.
	 */
	public static int getMaxBaseNameLength() {
		// code length must be a bit smaller to allow concatenating suffices for both table names
		return 63 - Math.max(AUDIT_SUFFIX.length(), DATA_SUFFIX.length());
	}
	
	/**
	 * Keeps millisecond precision only; any finer fraction of the Instant is dropped.
	 */
	public Timestamp toTimestamp(Instant instant) {
		return new Timestamp(instant.toEpochMilli());
	}
}
