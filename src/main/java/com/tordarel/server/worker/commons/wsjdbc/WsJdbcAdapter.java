/*
 * Exposes JDBC work through string handles: connections, result sets and prepared statements are
 * kept in maps keyed by random UUID strings, and callers pass those handles back on later calls. A
 * session opens a connection, then runs a statement, prepared query or metadata call, each of
 * which registers a result set through initResult and returns its handle with column metadata.
 * Rows are then pulled in batches of up to 1000 by fetchResultData and converted by SQL type.
 * Closing calls release single handles and dispose releases everything. Most operations call touch
 * first, so getIdleTime measures time since the last call.
 */
package com.tordarel.server.worker.commons.wsjdbc;

import com.tordarel.server.api.wsjdbc.generated.ColumnMetadata;
import com.tordarel.server.api.wsjdbc.generated.DataField;
import com.tordarel.server.api.wsjdbc.generated.DatabaseMetadataStaticInfo;
import com.tordarel.server.api.wsjdbc.generated.DateDataField;
import com.tordarel.server.api.wsjdbc.generated.JdbcConnectionProperty;
import com.tordarel.server.api.wsjdbc.generated.ParameterMetadata;
import com.tordarel.server.api.wsjdbc.generated.PreparedQuery;
import com.tordarel.server.api.wsjdbc.generated.QueryParameter;
import com.tordarel.server.api.wsjdbc.generated.QueryResult;
import com.tordarel.server.api.wsjdbc.generated.QueryResultData;
import com.tordarel.server.api.wsjdbc.generated.QueryResultMetadata;
import com.tordarel.server.api.wsjdbc.generated.QueryResultProperty;
import com.tordarel.server.api.wsjdbc.generated.ResultRow;

import java.net.URL;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.jetel.database.sql.DBConnection;
import org.jetel.database.sql.SqlConnection;
import org.jetel.exception.JetelException;
import org.jetel.util.ExceptionUtils;

/**
 * All state sits in plain HashMaps with no locking, so calls on one instance must not run
 * concurrently.
 */
@NotThreadSafe
public class WsJdbcAdapter implements WorkerAdapter {

	/**
	 * fillRows sets noMoreData only when it reads fewer rows than this, so if exactly 1000 rows
	 * remain, one more fetch is needed and it returns no rows with the end flag set.
	 */
	private static final int batchSize = 1000; // maximum rows returned per fetch
	
	/**
	 * Shared by every instance for date conversion; if it cannot be created, the static
	 * initializer throws and the class fails to initialize.
	 */
	private static DatatypeFactory datatypeFactory;
	static {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each map is keyed by a handle from newHandle; an unknown handle makes the lookup helpers
	 * below throw SQLException.
	 */
	private Map<String, SqlConnection> connections = new HashMap<String, SqlConnection>();
	private Map<String, ResultSet> resultSets = new HashMap<String, ResultSet>();
	/**
	 * Links a registered result set to the statement that produced it, so closeResult and
	 * closePreparedStatement can release the pair; metadata results are registered without an
	 * entry here.
	 */
	private Map<ResultSet, Statement> resultSetStatements = new HashMap<ResultSet, Statement>();
	private Map<String, PreparedStatement> preparedStatements = new HashMap<String, PreparedStatement>();
	private DBConnection dbConnection;
	private final URL contextUrl;
	/**
	 * A System.nanoTime reading, meaningful only as a difference, as used in getIdleTime.
	 */
	private long lastAccessTime;

	public WsJdbcAdapter(DBConnection dbConnection) {
		this.dbConnection = dbConnection;
		// Read once here, so the graph and its runtime context must be available when the adapter
		// is built.
		this.contextUrl = dbConnection.getGraph().getRuntimeContext().getContextURL();
		touch();
	}
	
	public String openConnection() throws SQLException {
		touch();
		try {
			// The fresh UUID is both the handle returned to the caller and the key under which the
			// engine is asked for a connection.
			String connectionId = newHandle();

			SqlConnection sqlConnection = dbConnection.getConnection(connectionId);
			// If the engine hands back a connection already registered under another handle, it is
			// released under the new key and the call fails, so two handles never share one
			// connection.
			if (connections.containsValue(sqlConnection)) {
				dbConnection.closeConnection(connectionId);
				throw new IllegalStateException("Engine connection returned cached instance when requested to create a new JDBC connection");
			}
			
			connections.put(connectionId, sqlConnection);
			return connectionId;
		} catch (JetelException e) {
			// Unwraps engine failures so callers only see SQLException: an SQLException cause is
			// rethrown unchanged, and a NoClassDefFoundError cause is wrapped with the message
			// from ExceptionUtils.
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			} else if (e.getCause() instanceof NoClassDefFoundError) {
				throw new SQLException(ExceptionUtils.getMessage(e), e);
			} else {
				throw new SQLException(e);
			}
		}
	}
	
	public void closeConnection(String connectionId) throws SQLException {
		touch();
		// The handle is removed before closing, so it is gone even if close throws; result sets
		// and prepared statements made on this connection stay registered until they are closed or
		// dispose runs.
		SqlConnection conn = connections.remove(connectionId);
		if (conn != null) {
			conn.close();
		} else {
			throw new SQLException("no connection for handle: " + connectionId);
		}
	}
	
	public URL getContextUrl() {
		return contextUrl;
	}

	public List<String> getSchemas2(String connectionId) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		return conn.getSchemas();
	}

	public QueryResult getTables2(String connectionId, String catalog) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		// Registered with a null statement, so closeResult closes only the result set.
		ResultSet rs = conn.getTables(catalog);
		QueryResult result = new QueryResult();
		initResult(rs, null, result);
		return result;
	}
	
	public QueryResultMetadata getColumns2(String connectionId, String tableName, String schemaName, String catalog) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		// Only column metadata is returned here and no handle is registered.
		return getResultMetadata(conn.getColumns(tableName, schemaName, catalog));
	}

	public List<QueryResult> getAllColumns(String connectionId) throws SQLException {
		touch();
		List<QueryResult> result = new LinkedList<QueryResult>();
		SqlConnection conn = getConnection(connectionId);
		// Each result set from the connection gets its own handle, so the caller must close every
		// returned result separately.
		for (ResultSet col : conn.getColumns()) {
			QueryResult queryResult = new QueryResult();
			initResult(col, null, queryResult);
			result.add(queryResult);
		}
		return result;
	}
	
	public QueryResult getColumnsFromMetaData(String connectionId, String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		DatabaseMetaData metaData = conn.getMetaData();
		// Arguments go straight to DatabaseMetaData.getColumns, so JDBC pattern rules (% and _)
		// apply to the pattern arguments.
		ResultSet rs = metaData.getColumns(catalog, schemaPattern, tablePattern, columnPattern);
		QueryResult result = new QueryResult();
		initResult(rs, null, result);
		return result;
	}

	public QueryResult executeStatement(String connectionId, String statementText) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		Statement statement = conn.createStatement();
		boolean res;
		// On failure the statement is closed quietly and the original SQLException is rethrown;
		// runtime errors are wrapped as SQLException.
		try {
			res = statement.execute(statementText);
		} catch (SQLException e) {
			closeStatement(statement);
			throw e;
		} catch (RuntimeException e) {
			closeStatement(statement);
			throw new SQLException(e);
		}
		QueryResult result = new QueryResult();
		if (res) {
			// The statement stays open, tied to the result handle, until closeResult closes both.
			initResult(statement.getResultSet(), statement, result);
		} else {
			// An update count of -1 means there is no count, and rowsAffected is then left unset.
			if (statement.getUpdateCount() >= 0) {
				result.setRowsAffected(statement.getUpdateCount());
			}
			statement.close();
		}
		return result;
	}
	
	/**
	 * Close failures are swallowed so that the exception already being reported is not replaced.
	 */
	private void closeStatement(Statement statement) {
		try {
			statement.close();
		} catch (Exception e1) {
			// ignore
		}
	}
	
	private void closeResultSet(ResultSet rs) {
		try {
			rs.close();
		} catch (Exception e1) {
			// ignore
		}
	}

	public PreparedQuery prepareQuery(String connectionId, String query) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		// The statement stays open under its handle until closePreparedStatement or dispose.
		PreparedStatement statement = conn.prepareStatement(query);
		String preparedStatementId = newHandle();
		preparedStatements.put(preparedStatementId, statement);
		PreparedQuery result = new PreparedQuery();
		result.setHandle(preparedStatementId);
		ResultSetMetaData metadata = statement.getMetaData();
		// JDBC drivers may return null when metadata cannot be known before execution; the
		// matching part of the reply is then left empty.
		if (metadata != null) {
			result.setResultMetadata(getResultMetadata(metadata));
		}
		ParameterMetaData paramsMetaData = statement.getParameterMetaData();
		if (paramsMetaData != null) {
			result.getParametersMetadata().addAll(getParameterMetadata(paramsMetaData));
		}
		return result;
	}
	
	public QueryResultData fetchResultData(String connectionId, String resultId) throws SQLException {
		touch();
		ResultSet rs = getResultSet(resultId);
		QueryResultData result = new QueryResultData();
		// Each call continues from the cursor position left by the previous fetch.
		fillRows(rs, result, rs.getMetaData().getColumnCount());
		return result;
	}

	public QueryResult executePreparedQuery(String connectionId, String preparedStatementId, List<QueryParameter> parameters) throws SQLException {
		touch();
		PreparedStatement statement = getPreparedStatement(preparedStatementId);
		// Parameters bound in an earlier execution are cleared, so every execution must supply all
		// of its parameters.
		statement.clearParameters();
		Object value;
		for (QueryParameter param : parameters) {
			Integer type = param.getType();
			value = param.getValue().getValue();
			// With a type code the driver converts the value to that SQL type; without one it
			// infers the type from the Java object.
			if (type != null) {
				statement.setObject(param.getIndex(), value, type);
			} else {
				statement.setObject(param.getIndex(), value);
			}
		}
		boolean hadResultSet = statement.execute();
		QueryResult result = new QueryResult();
		if (hadResultSet) {
			// Registered with the prepared statement, which closeResult leaves open so it can be
			// executed again.
			initResult(statement.getResultSet(), statement, result);
		} else {			
			if (statement.getUpdateCount() >= 0) {
				result.setRowsAffected(statement.getUpdateCount());
			}
		}
		return result;
	}
	
	public void closePreparedStatement(String connectionId, String preparedStatementId) throws SQLException {
		touch();
		// An unknown handle is ignored here, unlike closeConnection, which throws.
		PreparedStatement statement = preparedStatements.remove(preparedStatementId);
		if (statement != null) {
			Iterator<Map.Entry<ResultSet, Statement>> it = resultSetStatements.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<ResultSet, Statement> rs = it.next();
				// Every result set produced by this statement is closed and unlinked before the
				// statement itself is closed.
				if (rs.getValue() == statement) {
					closeResultSet(rs.getKey());
					it.remove();
				}
			}
			statement.close();
		}
	}

	public void setConnectionProperty(String connectionId, JdbcConnectionProperty property, Object value) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		switch (property) {
		case AUTO_COMMIT:
			// The value is cast without checks; a value of the wrong type throws
			// ClassCastException, and a null Boolean fails on unboxing.
			conn.setAutoCommit((Boolean) value);
			break;
		case READ_ONLY:
			conn.setReadOnly((Boolean) value);
			break;
		case CATALOG:
			conn.setCatalog((String) value);
			break;
		default:
			// Reached for any property constant not listed above.
			throw new SQLFeatureNotSupportedException("cannot set unknown property: " + property);	
		}
	}
	
	public Object getConnectionProperty(String connectionId, JdbcConnectionProperty property) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		switch (property) {
		case AUTO_COMMIT:
			return conn.getAutoCommit();
		case READ_ONLY:
			return conn.isReadOnly();
		case CATALOG:
			return conn.getCatalog();
		default:
			throw new SQLFeatureNotSupportedException("cannot read unknown property: " + property);
		}
	}
	
	public void setResultSetProperty(String connectionId, String resultSetId, QueryResultProperty property, Object value) throws SQLException {
		touch();
		ResultSet rs = getResultSet(resultSetId);
		// Property constants not listed are ignored without error; both values must be Integer.
		switch (property) {
		case FETCH_SIZE:
			rs.setFetchSize((Integer) value);
			break;
		case FETCH_DIRECTION:
			rs.setFetchDirection((Integer) value);
			break;
		}
	}
	
	public DatabaseMetadataStaticInfo getDatabaseMetadata(String connectionId) throws SQLException {
		touch();
		SqlConnection conn = getConnection(connectionId);
		DatabaseMetaData metaData = conn.getMetaData();
		DatabaseMetadataStaticInfo result = new DatabaseMetadataStaticInfo();
		// each property is read separately; a failure is reported only for that property
		try {
			result.setCatalogTerm(metaData.getCatalogTerm());
		} catch (SQLException e) {
			result.setCatalogTermException(e.getMessage());
		}
		try {
			result.setDatabaseProductName(metaData.getDatabaseProductName());
		} catch (SQLException e) {
			result.setDatabaseProductNameException(e.getMessage());
		}
		try {
			result.setDatabaseProductVersion(metaData.getDatabaseProductVersion());
		} catch (SQLException e) {
			result.setDatabaseProductVersionException(e.getMessage());
		}
		try {
			result.setIdentifierQuoteString(metaData.getIdentifierQuoteString());
		} catch (SQLException e) {
			result.setIdentifierQuoteStringException(e.getMessage());
		}
		try {
			result.setUserName(metaData.getUserName());
		} catch (SQLException e) {
			result.setUserNameException(e.getMessage());
		}
		return result;
	}
	
	/**
	 * An unknown handle is ignored. Both the result set and its statement are tried, and only the
	 * last failure is thrown afterwards.
	 */
	public void closeResult(String connectionId, String resultId) throws SQLException {
		touch();
		ResultSet rs = resultSets.remove(resultId);
		if (rs != null) {
			SQLException lastException = null;
			try {
				rs.close();
			} catch (SQLException e) {
				lastException = e;
			}
			Statement st = resultSetStatements.remove(rs);
			// do not close statement if associated with a prepared statement
			if (st != null && !(st instanceof PreparedStatement)) {
				try {
					st.close();
				} catch (SQLException e) {
					lastException = e;
				}
			}
			if (lastException != null) {
				throw lastException;
			}
		}
	}
	
	/**
	 * Releases result sets, then their statements, then prepared statements, then connections,
	 * then frees the engine connection. Failures are collected so every close is attempted, and
	 * only the last one is thrown.
	 */
	public void dispose() throws SQLException {
		touch();
		SQLException lastException = null;
		for (ResultSet rs : resultSets.values()) {
			try {
				rs.close();
			} catch (SQLException e) {
				lastException = e;
			}
		}
		resultSets.clear();
		// A prepared statement may be closed both here and in the next loop; JDBC defines closing
		// an already closed statement as having no effect.
		for (Statement st : resultSetStatements.values()) {
			try {
				st.close();
			} catch (SQLException e) {
				lastException = e;
			}
		}
		resultSetStatements.clear();
		for (PreparedStatement st : preparedStatements.values()) {
			try {
				st.close();
			} catch (SQLException e) {
				lastException = e;
			}
		}
		preparedStatements.clear();
		for (SqlConnection conn : connections.values()) {
			try {
				conn.close();
			} catch (SQLException e) {
				lastException = e;
			}
		}
		connections.clear();
		dbConnection.free();
		if (lastException != null) {
			throw lastException;
		}
	}
	
	/**
	 * Checks whether the underlying connection ({@link #dbConnection}) is ready.
	 * @return the result of {@link DBConnection#checkReady()}
	 * @throws Exception the exception thrown by the check
	 */
	public boolean isReady() throws Exception {
		// A readiness check also counts as activity and resets the idle timer.
		touch();
		return dbConnection.checkReady();
	}
	
	public long getIdleTime() {
		// Example: a last access 2,500,000,000 ns ago gives 2500 ms.
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastAccessTime);
	}
	
	public String newHandle() {
		// Random UUID strings; handles are not checked for collisions.
		return UUID.randomUUID().toString();
	}

	/**
	 * Package-private counters exposing the map sizes.
	 */
	int getConnectionCount() {
		return connections.size();
	}
	
	int getResultSetCount() {
		return resultSets.size();
	}
	
	int getPreparedStatementCount() {
		return preparedStatements.size();
	}

	private void initResult(ResultSet rs, Statement statement, QueryResult result) throws SQLException {
		// Marked as having data even for an empty result; rows come only from later
		// fetchResultData calls.
		result.setHasData(true);
		String resultId = newHandle();
		result.setHandle(resultId);
		resultSets.put(resultId, rs);
		if (statement != null) {
			resultSetStatements.put(rs, statement);
		}
		result.setQueryResultMetadata(getResultMetadata(rs.getMetaData()));
	}
	
	/**
	 * Reads up to batchSize rows. Primitive getters are followed by wasNull so that SQL NULL
	 * becomes null instead of 0 or false. Date, time and timestamp columns become DateDataField
	 * values. A column type with no case here leaves the value null.
	 */
	private void fillRows(ResultSet rs, QueryResultData result, int columnCount) throws SQLException {
		int rows;
		for (rows = 0; rows < batchSize; rows++) {
			if (rs.next()) {
				ResultRow resultRow = new ResultRow();
				for (int i = 1; i <= columnCount; i++) {
					Object value = null;
					DataField field = null;
					switch(rs.getMetaData().getColumnType(i)) {
					case Types.BIGINT:
						long longValue = rs.getLong(i);
						if (!rs.wasNull()) {
							value = Long.valueOf(longValue);
						}
						break;
					case Types.BIT:
					case Types.BOOLEAN:
						boolean bool = rs.getBoolean(i);
						if (!rs.wasNull()) {
							value = Boolean.valueOf(bool);
						}
						break;
					case Types.CHAR:
					case Types.LONGVARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
					case Types.LONGNVARCHAR:
					case Types.VARCHAR:
						value = rs.getString(i);
						break;
					case Types.DATE:
						Date date = rs.getDate(i);
						if (date != null) {
							field = toDateDataField(date);
						}
						break;
					case Types.TIME:
						Time time = rs.getTime(i);
						if (time != null) {
							field = toDateDataField(time);
						}
						break;
					case Types.TIMESTAMP:
						Timestamp timestamp = rs.getTimestamp(i);
						if (timestamp != null) {
							field = toDateDataField(timestamp);
						}
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						value = rs.getBigDecimal(i);
						break;
					case Types.DOUBLE:
					case Types.FLOAT:
						double doubleValue = rs.getDouble(i);
						if (!rs.wasNull()) {
							value = Double.valueOf(doubleValue);
						}
						break;
					case Types.INTEGER:
						int intValue = rs.getInt(i);
						if (!rs.wasNull()) {
							value = Integer.valueOf(intValue);
						}
						break;
					case Types.REAL:
						float floatValue = rs.getFloat(i);
						if (!rs.wasNull()) {
							value = Float.valueOf(floatValue);
						}
						break;
					case Types.SMALLINT:
					case Types.TINYINT:
						short shortValue = rs.getShort(i);
						if (!rs.wasNull()) {
							value = Short.valueOf(shortValue);
						}
						break;
					}
					// Null dates and every non-date value end up in a plain DataField, so each row
					// has exactly columnCount fields in column order.
					if (field == null) {
						field = new DataField();
						field.setValue(value);
					}
					resultRow.getFields().add(field);
				}
				result.getRows().add(resultRow);
			} else {
				break;
			}
		}
		// Example: a fetch that finds 300 rows breaks at rows == 300, and 300 < 1000 sets
		// noMoreData.
		if (rows < batchSize) {
			result.setNoMoreData(Boolean.TRUE);
		}
	}

	private DateDataField toDateDataField(java.util.Date value) {
		// The calendar uses the JVM default time zone, so the XML value carries that zone's
		// offset.
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(value);
		DateDataField dateField = new DateDataField();
		dateField.setDateValue(datatypeFactory.newXMLGregorianCalendar(c));
		return dateField;
	}

	private List<ParameterMetadata> getParameterMetadata(ParameterMetaData metaData) throws SQLException {
		List<ParameterMetadata> result = new LinkedList<ParameterMetadata>();
		// Only the SQL type of each 1-based parameter is copied.
		int count = metaData.getParameterCount();
		for (int i = 1; i <= count; i++) {
			ParameterMetadata m = new ParameterMetadata();
			m.setType(metaData.getParameterType(i));
			result.add(m);
		}
		return result;
	}
	
	private QueryResultMetadata getResultMetadata(ResultSetMetaData metaData) throws SQLException {
		QueryResultMetadata result = new QueryResultMetadata();
		int count = metaData.getColumnCount();
		for (int i = 1; i <= count; i++) {
			ColumnMetadata m = new ColumnMetadata();
			m.setSqlType(metaData.getColumnType(i));
			m.setName(metaData.getColumnName(i));
			m.setLabel(metaData.getColumnLabel(i));
			m.setTypeName(metaData.getColumnTypeName(i));
			m.setDisplaySize(metaData.getColumnDisplaySize(i));
			m.setPrecision(metaData.getPrecision(i));
			m.setScale(metaData.getScale(i));
			m.setNullable(metaData.isNullable(i));
			try {
				// the table name is optional; a failure to read it is ignored
				m.setTableName(metaData.getTableName(i));
			} catch (SQLException e) {
				// do nothing
			}
			result.getColumnsMetadata().add(m);
		}
		return result;
	}

	private SqlConnection getConnection(String connectionId) throws SQLException {
		// Shared lookup for connection handles; the error names the missing handle.
		SqlConnection connection = connections.get(connectionId);
		if (connection == null) {
			throw new SQLException("no connection for handle: " + connectionId);
		}
		return connection;
	}
	
	private ResultSet getResultSet(String resultId) throws SQLException {
		// Shared lookup for result handles; the error names the missing handle.
		ResultSet result = resultSets.get(resultId);
		if (result == null) {
			throw new SQLException("no result set for handle: " + resultId);
		}
		return result;
	}
	
	private PreparedStatement getPreparedStatement(String preparedStatementId) throws SQLException {
		// Shared lookup for prepared statement handles; the error names the missing handle.
		PreparedStatement statement = preparedStatements.get(preparedStatementId);
		if (statement == null) {
			throw new SQLException("no prepared statement for handle: " + preparedStatementId);
		}
		return statement;
	}
	
	private void touch() {
		// Uses nanoTime, not wall-clock time, so clock changes do not affect the idle time.
		lastAccessTime = System.nanoTime();
	}

	@Override
	public String toString() {
		return "WS-JDBC-ADAPTER[" + dbConnection + "]";
	}
}
