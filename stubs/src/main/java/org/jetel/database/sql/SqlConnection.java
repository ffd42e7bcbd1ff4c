// Stand-in for the ETL engine's JDBC connection of the engine: a java.sql.Connection with catalogue helpers.
package org.jetel.database.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

public interface SqlConnection extends Connection {

	/** Names of the schemas of the database. */
	List<String> getSchemas() throws SQLException;

	/** The tables of a catalog (null for all), as DatabaseMetaData.getTables gives them. */
	ResultSet getTables(String catalog) throws SQLException;

	/** The columns of one table, as the metadata of a query over all of its columns. */
	ResultSetMetaData getColumns(String table, String schema, String catalog) throws SQLException;

	/** The columns of every table, one result per table. */
	List<ResultSet> getColumns() throws SQLException;
}
