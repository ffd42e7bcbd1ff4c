/*
 * Stores and reads data set records in a relational database through Spring JDBC, building SQL
 * text for each call from a dialect object that quotes identifiers, names the data and audit
 * tables and converts instants to timestamps. init must run before anything else. It leaves the
 * class unconfigured for Derby; otherwise it builds the named-parameter template and picks the
 * PostgreSQL, SQL Server or Oracle dialect, or throws. Every cell edit also appends an audit row,
 * and those rows feed the latest-modification lookup. Every record read goes through
 * internalReadRecord, which maps each result column by its layout type.
 */
package com.tordarel.server.datamanager;

import static com.tordarel.server.datamanager.schema.AuditColumn.COLUMN_NAME;
import static com.tordarel.server.datamanager.schema.AuditColumn.DATA_ROW_ID;
import static com.tordarel.server.datamanager.schema.AuditColumn.EVENT_TIMESTAMP;
import static com.tordarel.server.datamanager.schema.AuditColumn.NEW_VALUE;
import static com.tordarel.server.datamanager.schema.AuditColumn.OLD_VALUE;
import static com.tordarel.server.datamanager.schema.AuditColumn.USERNAME;
import static com.tordarel.server.datamanager.schema.SystemColumn.COMMITTED_TIMESTAMP;
import static com.tordarel.server.datamanager.schema.SystemColumn.CREATED_BY_RUN_ID;
import static com.tordarel.server.datamanager.schema.SystemColumn.CREATED_TIMESTAMP;
import static com.tordarel.server.datamanager.schema.SystemColumn.DELETED;
import static com.tordarel.server.datamanager.schema.SystemColumn.ID;
import static com.tordarel.server.datamanager.schema.SystemColumn.MESSAGES;
import static com.tordarel.server.datamanager.schema.SystemColumn.STATUS;
import static org.jetel.util.string.StringUtils.apostrophe;

import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadata;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadataType;
import com.tordarel.server.datamanager.schema.SystemColumn;
import com.tordarel.server.datamanager.schema.SqlServerSchema;
import com.tordarel.server.datamanager.schema.OracleSchema;
import com.tordarel.server.datamanager.schema.PostgreSqlSchema;
import com.tordarel.server.datamanager.schema.SqlSchemaDialect;
import com.tordarel.server.datasource.RetryDataSource;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordNotFoundException;
import com.tordarel.server.persistent.DataSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.jetel.datamanager.DataManagerUtils;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecord.Status;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Low-level part of Data Manager service responsible for persisting data set records and their column values.
 * It performs the necessary interaction with database to do it.
 *
 */
public class DataManagerPersistenceImpl implements DataManagerPersistence {

	/**
	 * Rows the driver fetches per round trip. It is set once in init on the shared template, so it
	 * applies to every query, including streamed reads of whole tables.
	 */
	private static final int FETCH_SIZE = 1000;

	private static final String COMMA = ", ";

	/**
	 * Both the template and the dialect stay null until init succeeds, and they stay null for
	 * Derby, so callers check isConfigured before using the other methods.
	 */
	private NamedParameterJdbcTemplate namedJdbcTemplate;
	private SqlSchemaDialect schemaHandler;

	private boolean isConfigured = false;

	private RetryDataSource dataSource;

	public void init() {
		// For Derby the method returns early without throwing, leaving isConfigured false and the
		// template and dialect unset.
		if (dataSource.isDerby()) {
			isConfigured = false;
			return;
		}

		namedJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		namedJdbcTemplate.getJdbcTemplate().setFetchSize(FETCH_SIZE);

		if (dataSource.isPostgre()) {
			schemaHandler = new PostgreSqlSchema();
		} else if (dataSource.isMssql()) {
			schemaHandler = new SqlServerSchema();
		} else if (dataSource.isOracle()) {
			schemaHandler = new OracleSchema();
		}

		// schemaHandler is still null only when none of the three driver checks matched; the
		// exception then reports the JDBC driver name.
		if (schemaHandler != null) {
			isConfigured = true;
		} else {
			throw new CloverServerException("Could not detect database type of Data Manager storage from driver name: " + dataSource.getJdbcDriverName());
		}
	}

	@Override
	public boolean isConfigured() {
		return isConfigured;
	}

	/**
	 * Runs the dialect's statements one at a time in list order, each as a separate execute call.
	 */
	@Override
	public void createTables(DataSet dataSet) {
		List<String> createTableStatements = schemaHandler.getCreateTableStatements(dataSet);
		for (String sql : createTableStatements) {
			namedJdbcTemplate.getJdbcTemplate().execute(sql);
		}
	}

	@Override
	public void deleteTables(DataSet dataSet) {
		List<String> dropTableStatements = schemaHandler.getDropTableStatements(dataSet);
		for (String sql : dropTableStatements) {
			namedJdbcTemplate.getJdbcTemplate().execute(sql);
		}
	}

	/**
	 * Inserts each record with its own statement and returns the database-generated ids in input
	 * order. An empty input list runs nothing and returns an empty list.
	 */
	@Override
	public List<Long> insertRecords(DataSet dataSet, List<DataSetRecord> recordsFromGraph, long runId) {
		// The column order is fixed: five system columns, then the non-system layout columns in
		// layout order. The binding loop below must follow exactly this order. For example, a
		// layout of ID (system), name and amount gives STATUS, DELETED, CREATED_BY_RUN_ID,
		// CREATED_TIMESTAMP, MESSAGES, name, amount, which means seven placeholders.
		List<String> columnNames = Stream.concat(
				List.of(STATUS, DELETED, CREATED_BY_RUN_ID, CREATED_TIMESTAMP, MESSAGES).stream().map(SystemColumn::getName),
				// ID is generated in the database, not in Data Manager
				dataSet.getLayout().getColumns().stream().filter(c -> !c.isSystem()).map(c -> c.getName())
		).map(columnName -> schemaHandler.quoteIdentifier(columnName)).collect(Collectors.toList());

		String columnList = String.join(COMMA, columnNames);

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(schemaHandler.dataTableName(dataSet));
		sql.append(" (").append(columnList).append(") ");
		sql.append("VALUES");
		sql.append(" (").append(String.join(COMMA, Collections.nCopies(columnNames.size(), "?"))).append(")");

		List<Long> idsOfInsertedRows = new ArrayList<>(recordsFromGraph.size());

		for (DataSetRecord recordFromGraph : recordsFromGraph) {
			// A fresh key holder for each row, so each generated id is read on its own.
			GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
			namedJdbcTemplate.getJdbcTemplate().update(new PreparedStatementCreator() {

				@SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
				@Override
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					// Naming the ID column asks the driver to return that column's generated
					// value, which then arrives in keyHolder.
					String[] idColumn = new String[] { schemaHandler.quoteSystemColumnForQuery(SystemColumn.ID) };
					PreparedStatement ps = con.prepareStatement(sql.toString(), idColumn);

					int parameterIndex = 1;
					// Each new row starts with status NEW, not deleted, stamped with the run id
					// and the current time. Only MESSAGES among the system values comes from the
					// incoming record.
					ps.setString(parameterIndex++, Status.NEW.name());
					ps.setBoolean(parameterIndex++, false);
					ps.setLong(parameterIndex++, runId);
					ps.setTimestamp(parameterIndex++, schemaHandler.toTimestamp(Instant.now()));
					String messages = (String) recordFromGraph.getColumnValue(SystemColumn.MESSAGES.getName());
					if (messages == null) {
						ps.setNull(parameterIndex++, Types.NULL);
					} else {
						ps.setString(parameterIndex++, messages);
					}

					// Walks the layout again and skips system columns, so the parameter positions
					// match the column list built above. parameterIndex advances once per
					// non-system column, whether the value is null or not.
					for (ColumnMetadata column : dataSet.getLayout().getColumns()) {
						if (!column.isSystem()) {
							Serializable valueSerializable = recordFromGraph.getColumnValue(column.getName());
							if (valueSerializable == null) {
								// A null DATE is bound with the TIMESTAMP SQL type; every other
								// null uses Types.NULL.
								if (column.getType() == ColumnMetadataType.DATE) {
									ps.setNull(parameterIndex, Types.TIMESTAMP);
								} else {
									ps.setNull(parameterIndex, Types.NULL);
								}
							} else {
								switch (column.getType()) {
								case BOOLEAN:
									ps.setBoolean(parameterIndex, ((Boolean) valueSerializable).booleanValue());
									break;
								case DATE:
									ps.setTimestamp(parameterIndex, schemaHandler.toTimestamp((Instant) valueSerializable));
									break;
								case DECIMAL:
									ps.setBigDecimal(parameterIndex, ((BigDecimal) valueSerializable));
									break;
								case LONG:
									ps.setLong(parameterIndex, ((Long) valueSerializable).longValue());
									break;
								case STRING:
									ps.setString(parameterIndex, (String) valueSerializable);
									break;
								default:
									throw new UnsupportedOperationException("Not implemented: type " + column.getType().name() + " insert to DB");
								}
							}
							parameterIndex++;
						}
					}
					return ps;
				}
			}, keyHolder);
			// The generated id may arrive as BigDecimal, converted with longValue, or as Long. Any
			// other type, or a null key, throws after the earlier rows of this call were already
			// sent.
			Number id = keyHolder.getKey();
			if (id instanceof BigDecimal) {
				idsOfInsertedRows.add(((BigDecimal) id).longValue());
			} else if (id instanceof Long) {
				idsOfInsertedRows.add((Long) id);
			} else {
				throw new UnsupportedOperationException("Unexpected type of generated ID: " + (id == null ? "<ID is null>" : id.getClass().getSimpleName()));
			}
		}
		return idsOfInsertedRows;
	}

	/**
	 * Writes one cell of one row, then adds an audit row holding the old and new values as text.
	 * If no row has rowId, it throws before any audit row is written.
	 */
	@Override
	public void updateCell(String username, DataSet dataSet, long rowId, String columnName, Serializable oldValue, Serializable newValue) {
		Serializable valueToSave = newValue;
		// Only the value being stored needs dialect conversion; the old value is written only to
		// the audit table, as a string.
		if (valueToSave instanceof Instant) {
			valueToSave = schemaHandler.toTimestamp((Instant) newValue);
		}

		Map<String, Object> paramsForMainTable = new HashMap<>();
		paramsForMainTable.put("id", rowId);
		paramsForMainTable.put("valueToSave", valueToSave);

		// The column name is quoted by the dialect and placed into the SQL text, while the value
		// and the id are bound as named parameters.
		String sql = "UPDATE " + schemaHandler.dataTableName(dataSet)
						+ " SET " + schemaHandler.quoteIdentifier(columnName) + " = :valueToSave"
						+ " WHERE " + schemaHandler.quoteSystemColumnForQuery(ID) + " = :id";
		int affectedRows = namedJdbcTemplate.update(sql, paramsForMainTable);
		if (affectedRows < 1) {
			throw new DataSetRecordNotFoundException(
					"Update did not affect any row, there is no row with id " + apostrophe(Long.toString(rowId)));
		}

		// The order of these six audit columns must match the order of the six setters below.
		List<String> auditColumnNames = Stream.of(
				DATA_ROW_ID,
				EVENT_TIMESTAMP,
				USERNAME,
				COLUMN_NAME,
				OLD_VALUE,
				NEW_VALUE )
			.map(auditCol -> schemaHandler.quoteAuditColumn(auditCol))
			.collect(Collectors.toList());
		String auditColumnList = String.join(COMMA, auditColumnNames);

		StringBuilder auditSql = new StringBuilder();
		auditSql.append("INSERT INTO ").append(schemaHandler.auditTableName(dataSet));
		auditSql.append(" (").append(auditColumnList).append(") ");
		auditSql.append("VALUES");
		auditSql.append(" (").append(String.join(COMMA, Collections.nCopies(auditColumnNames.size(), "?"))).append(")");

		namedJdbcTemplate.getJdbcTemplate().update(auditSql.toString(), new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// columnName must exist in the layout, because its type drives how both values are
				// rendered as strings.
				final ColumnMetadata column = dataSet.getLayout().getColumnsMap().get(columnName);
				final ColumnMetadataType type = column.getType();
				int parameterIndex = 1;

				ps.setLong(parameterIndex++, rowId);
				// The audit timestamp is taken when the parameters are bound, separately from the
				// data update.
				ps.setTimestamp(parameterIndex++, schemaHandler.toTimestamp(Instant.now()));
				ps.setString(parameterIndex++, username);
				ps.setString(parameterIndex++, columnName);
				ps.setString(parameterIndex++, DataManagerUtils.valueToString(oldValue, ColumnMetadataType.toEngineType(type)));
				ps.setString(parameterIndex++, DataManagerUtils.valueToString(newValue, ColumnMetadataType.toEngineType(type)));
			}
		});
	}

	/**
	 * Removes rows with status COMMITTED whose commit time is earlier than now minus the retention
	 * days, and returns how many were deleted. With a retention of 30, a committed row older than
	 * 30 periods of 24 hours is removed; rows in any other status are kept regardless of age.
	 */
	@Override
	public long deleteExpiredRecords(DataSet dataSet) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(schemaHandler.dataTableName(dataSet));
		sql.append(" WHERE ").append(schemaHandler.quoteSystemColumnForQuery(STATUS)).append(" = :statusValue");
		sql.append(" AND ").append(schemaHandler.quoteSystemColumnForQuery(COMMITTED_TIMESTAMP)).append(" < :timestampValue");

		// retentionDays must be non-null; each day is subtracted as exactly 24 hours from the
		// current instant.
		Instant expirationTimestamp = Instant.now().minus(dataSet.getRetentionDays().intValue(), ChronoUnit.DAYS);
		Map<String, Object> paramsForDeletion = Map.of(
				"statusValue", Status.COMMITTED.name(),
				"timestampValue", schemaHandler.toTimestamp(expirationTimestamp) );
		int numberOfDeletedRows = namedJdbcTemplate.update(sql.toString(), paramsForDeletion);
		return numberOfDeletedRows;
	}

	/**
	 * Reads the row with the given id; if no row matches, it throws
	 * DataSetRecordNotFoundException. Only the first result row is used.
	 */
	@Override
	public DataSetRecord readRecord(DataSet dataSet, long id) {
		final Map<String, ColumnMetadata> columnsMap = dataSet.getLayout().getColumnsMap();

		Map<String, Object> params = Map.of("id", id);

		String sql = "SELECT * FROM " + schemaHandler.dataTableName(dataSet) +
				" WHERE " + schemaHandler.quoteSystemColumnForQuery(ID) + " = :id";

		return namedJdbcTemplate.query(sql, params, new ResultSetExtractor<DataSetRecord>() {

			@Override
			public DataSetRecord extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					return internalReadRecord(rs, columnsMap);
				} else {
					throw new DataSetRecordNotFoundException(
							"Row with id " + apostrophe(Long.toString(id)) + " does not exist in data set " + apostrophe(dataSet.getCode()));
				}
			}
		});
	}

	/**
	 * Counts the rows that match the filter. The filter adds its named values to params while
	 * producing its WHERE text, so the same map goes to the query.
	 */
	@Override
	public Long countSearchedRecords(DataSet dataSet, RowFilter rowFilter) {
		Map<String, Object> params = new HashMap<>();

		String sql = "SELECT COUNT(*) FROM " + schemaHandler.dataTableName(dataSet) +
				rowFilter.toWhereClause(schemaHandler, params);

		return namedJdbcTemplate.query(sql, params, new ResultSetExtractor<Long>() {
			@Override
			public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
				// COUNT(*) always yields exactly one row, so the single next() is enough.
				rs.next();
				return rs.getLong(1);
			}
		});
	}

	/**
	 * Returns one page: it skips startRow rows in the builder's order and returns at most
	 * rowCount. For example, startRow 40 with rowCount 20 gives rows 41 to 60. Both numbers are
	 * concatenated into the SQL text.
	 */
	@Override
	public List<DataSetRecord> searchRecords(DataSet dataSet, RowFilter rowFilter, OrderByBuilder orderByBuilder, Long startRow, Integer rowCount) {
		List<DataSetRecord> records = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		String sql = "SELECT * FROM " + schemaHandler.dataTableName(dataSet)
				+ rowFilter.toWhereClause(schemaHandler, params)
				+ orderByBuilder.buildOrderByClause(schemaHandler)
				+ " OFFSET " + startRow + " ROWS FETCH NEXT " + rowCount + " ROWS ONLY";

		Map<String, ColumnMetadata> columnsMap = dataSet.getLayout().getColumnsMap();
		namedJdbcTemplate.query(sql, params, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException, DataAccessException {
				DataSetRecord record = internalReadRecord(rs, columnsMap);
				records.add(record);
			}
		});

		return records;
	}

	/**
	 * Passes rows to the consumer one at a time in ascending ID order, without collecting them
	 * into a list. For example, APPROVED with includeDeleted false produces a WHERE clause of
	 * STATUS = :statusValue AND DELETED = :deletedValue.
	 */
	@Override
	public void readRecordStream(final DataSet dataSet, final DataSetRecordConsumer consumer,
			Status statusFilter, boolean includeDeleted) {
		StringBuilder sql = new StringBuilder("SELECT * FROM " + schemaHandler.dataTableName(dataSet));

		Map<String, Object> params = new HashMap<>();
		if (statusFilter != null || !includeDeleted) {
			sql.append(" WHERE ");
			if (statusFilter != null ) {
				sql.append(schemaHandler.quoteSystemColumnForQuery(STATUS)).append( " = :statusValue");
				params.put("statusValue", statusFilter.name());
			}
			if (!includeDeleted) {
				// AND is added only when the status condition was already appended.
				if (statusFilter != null) {
					sql.append(" AND ");
				}
				sql.append(schemaHandler.quoteSystemColumnForQuery(DELETED)).append(" = :deletedValue");
				params.put("deletedValue", false);
			}
		}

		sql.append(" ORDER BY ").append(schemaHandler.quoteSystemColumnForQuery(ID));

		final Map<String, ColumnMetadata> columnsMap = dataSet.getLayout().getColumnsMap();

		namedJdbcTemplate.query(sql.toString(), params, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException, DataAccessException {
				consumer.consume(internalReadRecord(rs, columnsMap));
			}
		});
	}

	/**
	 * Maps every column of the current result row to a value by looking up its layout type by
	 * name. SELECT * returns system columns too, so every name the driver reports must be a key in
	 * columnsMap, with matching case.
	 */
	private DataSetRecord internalReadRecord(ResultSet rs, final Map<String, ColumnMetadata> columnsMap) throws SQLException {
		DataSetRecord record = new DataSetRecord();
		ResultSetMetaData rsMeta = rs.getMetaData();
		for (int columnIndex = 1; columnIndex <= rsMeta.getColumnCount(); columnIndex++) {
			final String columnName = rsMeta.getColumnName(columnIndex);
			switch(columnsMap.get(columnName).getType()) {
			case BOOLEAN:
				record.setColumnValue(columnName, rs.getBoolean(columnIndex));
				break;
			case DATE:
				// A null timestamp leaves the value unset here; the wasNull check below then sets
				// it to null explicitly.
				Timestamp time = rs.getTimestamp(columnIndex);
				if (time != null) {
					record.setColumnValue(columnName, time.toInstant());
				}
				break;
			case DECIMAL:
				record.setColumnValue(columnName, rs.getBigDecimal(columnIndex));
				break;
			case LONG:
				record.setColumnValue(columnName, rs.getLong(columnIndex));
				break;
			case STRING:
				record.setColumnValue(columnName, rs.getString(columnIndex));
				break;
			default:
				throw new IllegalArgumentException("unknown type: " + columnsMap.get(columnName).getType().name());
			}
			// The primitive getters return false or 0 for SQL NULL. For example, a NULL LONG
			// column is first stored as 0 and then replaced with null here.
			if (rs.wasNull()) {
				//override with null if necessary
				record.setColumnValue(columnName, null);
			}
		}
		return record;
	}

	/**
	 * For the given records, finds the newest audit entry for each row and column pair. ROW_NUMBER
	 * is partitioned by row id and column and ordered newest first, and only number 1 is kept. An
	 * empty input returns an empty result without querying, which also avoids an empty IN().
	 */
	@Override
	public DataSetSearchResult.RecordModifications getRecordModifications(DataSet dataSet, final List<DataSetRecord> records) {
		final DataSetSearchResult.RecordModifications recordModifications = new DataSetSearchResult.RecordModifications();

		if (records.isEmpty()) {
			return recordModifications;
		}

		List<String> auditColumnNames = Stream.of(
				DATA_ROW_ID,
				COLUMN_NAME,
				EVENT_TIMESTAMP,
				USERNAME )
			.map(auditCol -> schemaHandler.quoteAuditColumn(auditCol))
			.collect(Collectors.toList());

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(String.join(COMMA, auditColumnNames)).append(" FROM (");
		sql.append("SELECT a.*, ROW_NUMBER() OVER (PARTITION BY ")
			.append(schemaHandler.quoteAuditColumn(DATA_ROW_ID)).append(", ").append(schemaHandler.quoteAuditColumn(COLUMN_NAME))
			.append(" ORDER BY ").append(schemaHandler.quoteAuditColumn(EVENT_TIMESTAMP)).append(" DESC) newest_to_oldest");
		sql.append(" FROM ").append(schemaHandler.auditTableName(dataSet)).append(" a");
		sql.append(" WHERE ").append(schemaHandler.quoteAuditColumn(DATA_ROW_ID)).append(" IN(");

		// The ids are written into the SQL as numbers, and the trailing separator is cut after the
		// loop. For example, ids 5 and 9 produce IN(5, 9).
		for (DataSetRecord record : records) {
			sql.append(SystemColumnValues.getId(record)).append(COMMA);
		}
		sql.setLength(sql.length() - COMMA.length());
		sql.append(")");
		sql.append(") column_changes WHERE column_changes.newest_to_oldest = 1");

		namedJdbcTemplate.query(sql.toString(), new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// The indexes follow the outer select list: row id, column name, timestamp,
				// username.
				long rowId = rs.getLong(1);
				String columnName = rs.getString(2);
				Instant eventTimestamp = rs.getTimestamp(3).toInstant();
				String username = rs.getString(4);
				recordModifications.addModification(rowId, columnName, eventTimestamp, username);
			}
		});
		return recordModifications;
	}

	/**
	 * Treats the rows with the largest CREATED_BY_RUN_ID as the last load and reports how many
	 * there are and their latest creation time. In an empty table the inner MAX is NULL, so
	 * nothing matches, the count is 0 and the timestamp stays unset.
	 */
	@Override
	public DataSetStatsCache.LastLoadInfo getLastLoad(DataSet dataSet) {
		final DataSetStatsCache.LastLoadInfo lastLoadInfo = new DataSetStatsCache.LastLoadInfo();

		String sql = "SELECT MAX(" + schemaHandler.quoteSystemColumnForQuery(CREATED_TIMESTAMP) + "), COUNT(*) FROM " + schemaHandler.dataTableName(dataSet) +
				" WHERE " + schemaHandler.quoteSystemColumnForQuery(CREATED_BY_RUN_ID) + " = " +
				"(SELECT MAX(" + schemaHandler.quoteSystemColumnForQuery(CREATED_BY_RUN_ID) + ") FROM " + schemaHandler.dataTableName(dataSet) + ")";

		namedJdbcTemplate.query(sql, new ResultSetExtractor<Void>() {
			@Override
			public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
				rs.next();
				lastLoadInfo.lastLoadRecords = rs.getLong(2);
				// The timestamp is read only when rows exist, because MAX over no rows is NULL.
				if (lastLoadInfo.lastLoadRecords > 0) {
					lastLoadInfo.lastLoadTimestamp = rs.getTimestamp(1).toInstant();
				}
				return null;
			}
		});

		return lastLoadInfo;
	}

	/**
	 * Counts rows per status with one GROUP BY query. A status with no rows produces no result
	 * row, so its counter keeps the default value of StatusCounts.
	 */
	@Override
	public DataSetStatsCache.StatusCounts getStatusCounts(DataSet dataSet) {
		final DataSetStatsCache.StatusCounts statusCounts = new DataSetStatsCache.StatusCounts();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(schemaHandler.quoteSystemColumnForQuery(STATUS)).append(", COUNT(*) FROM ")
			.append(schemaHandler.dataTableName(dataSet)).append(" GROUP BY ").append(schemaHandler.quoteSystemColumnForQuery(STATUS));

		namedJdbcTemplate.query(sql.toString(), new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Stored status strings must equal the enum names exactly; otherwise valueOf
				// throws IllegalArgumentException.
				Status status = Status.valueOf(rs.getString(1));
				long count = rs.getLong(2);
				switch (status) {
				case NEW:
					statusCounts.newRecords = count;
					break;
				case EDITED:
					statusCounts.editedRecords = count;
					break;
				case APPROVED:
					statusCounts.approvedRecords = count;
					break;
				case COMMITTED:
					statusCounts.committedRecords = count;
					break;
				default:
					throw new IllegalArgumentException("unknown status: " + status.name());
				}
			}
		});
		return statusCounts;
	}

	/**
	 * Injected by bean name; it must be set before init, which reads the database type from it.
	 */
	@Resource(name = "dataManagerDataSource")
	public void setDataSource(RetryDataSource dataSource) {
		this.dataSource = dataSource;
	}
}
