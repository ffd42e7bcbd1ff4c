// Stand-in for the ETL engine's database connection of a graph: JDBC settings (dbURL, user, password, dbDriver, or a
// JNDI name in jndiName) and the JDBC connections opened with them, one per connection id.
package org.jetel.database.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.rowset.RowSetMetaDataImpl;

import org.jetel.database.GenericConnection;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.graph.TransformationGraph;

public class DBConnection extends GenericConnection {

	public static final String TYPE = "JDBC";

	/** The connection init opens to try the settings and closes again. */
	private static final String INIT_CONNECTION_ID = "init";

	private final Map<String, SqlConnection> openConnections = new ConcurrentHashMap<>();
	private volatile boolean ready;

	public DBConnection(Properties properties) {
		super(null, TYPE, properties);
	}

	@Override
	public void setGraph(TransformationGraph graph) {
		super.setGraph(graph);
	}

	/** Checks the settings, loads the JDBC driver class, if one is named, and tries them by opening a connection. */
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		Properties config = getConfiguration(Operation.READ);
		if (config.getProperty("jndiName") == null && config.getProperty("dbURL") == null) {
			throw new ComponentNotReadyException("Connection " + getId() + " has neither dbURL nor jndiName");
		}
		String driver = config.getProperty("dbDriver");
		if (driver != null && !driver.trim().isEmpty()) {
			try {
				Class.forName(driver.trim(), true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new ComponentNotReadyException("JDBC driver " + driver + " not found", e);
			}
		}
		try {
			getConnection(INIT_CONNECTION_ID);
		} catch (JetelException e) {
			throw new ComponentNotReadyException(e.getMessage(), e);
		} finally {
			closeConnection(INIT_CONNECTION_ID);
		}
		ready = true;
	}

	public boolean checkReady() {
		return ready;
	}

	/** Opens (or returns the open) JDBC connection of the given id. */
	public SqlConnection getConnection(String connectionId) throws JetelException {
		SqlConnection existing = openConnections.get(connectionId);
		if (existing != null) {
			return existing;
		}
		try {
			Properties config = getConfiguration(Operation.READ);
			Connection connection;
			String jndiName = config.getProperty("jndiName");
			if (jndiName != null && !jndiName.trim().isEmpty()) {
				javax.sql.DataSource dataSource = (javax.sql.DataSource) new javax.naming.InitialContext().lookup(jndiName.trim());
				connection = dataSource.getConnection();
			} else {
				Properties jdbc = new Properties();
				if (config.getProperty("user") != null) {
					jdbc.setProperty("user", config.getProperty("user"));
				}
				if (config.getProperty("password") != null) {
					jdbc.setProperty("password", config.getProperty("password"));
				}
				connection = DriverManager.getConnection(config.getProperty("dbURL"), jdbc);
			}
			SqlConnection sqlConnection = wrap(connection);
			openConnections.put(connectionId, sqlConnection);
			return sqlConnection;
		} catch (SQLException e) {
			throw new JetelException("Connection " + getId() + " cannot be opened: " + e.getMessage(), e);
		} catch (ComponentNotReadyException | javax.naming.NamingException e) {
			throw new JetelException("Connection " + getId() + " cannot be opened: " + e.getMessage(), e);
		}
	}

	/** Closes the JDBC connection of the given id. */
	public void closeConnection(String connectionId) {
		SqlConnection connection = openConnections.remove(connectionId);
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// closing failed; the connection is dropped anyway
			}
		}
	}

	@Override
	public void free() {
		for (String id : new ArrayList<>(openConnections.keySet())) {
			closeConnection(id);
		}
		ready = false;
	}

	private static SqlConnection wrap(Connection connection) {
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == SqlConnection.class) {
					switch (method.getName()) {
					case "getSchemas":
						List<String> schemas = new ArrayList<>();
						try (ResultSet rs = connection.getMetaData().getSchemas()) {
							while (rs.next()) {
								schemas.add(rs.getString("TABLE_SCHEM"));
							}
						}
						return schemas;
					case "getTables":
						return connection.getMetaData().getTables((String) args[0], null, "%", new String[] { "TABLE", "VIEW" });
					case "getColumns":
						if (args == null || args.length == 0) {
							return allColumns(connection);
						}
						return tableColumns(connection, (String) args[0], (String) args[1], (String) args[2]);
					default:
						throw new IllegalStateException("Unknown method " + method.getName());
					}
				}
				if (method.getDeclaringClass() == Object.class) {
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return "SqlConnection[" + connection + "]";
					}
				}
				try {
					return method.invoke(connection, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (SqlConnection) Proxy.newProxyInstance(SqlConnection.class.getClassLoader(), new Class<?>[] { SqlConnection.class }, handler);
	}

	private static List<ResultSet> allColumns(Connection connection) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		List<String[]> tables = new ArrayList<>();
		try (ResultSet rs = metaData.getTables(null, null, "%", new String[] { "TABLE", "VIEW" })) {
			while (rs.next()) {
				tables.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
			}
		}
		List<ResultSet> result = new ArrayList<>();
		for (String[] table : tables) {
			result.add(metaData.getColumns(table[0], table[1], table[2], "%"));
		}
		return result;
	}

	/**
	 * The columns of one table as result set metadata: a query over the table that returns no rows is
	 * prepared and its metadata copied, so that it stays readable after the statement is closed.
	 */
	private static ResultSetMetaData tableColumns(Connection connection, String table, String schema, String catalog) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		String quote = metaData.getIdentifierQuoteString();
		if (quote == null || quote.trim().isEmpty()) {
			quote = "";
		}
		StringBuilder name = new StringBuilder();
		boolean withCatalog = catalog != null && !catalog.isEmpty();
		String catalogSeparator = metaData.getCatalogSeparator() != null && !metaData.getCatalogSeparator().isEmpty() ? metaData.getCatalogSeparator() : ".";
		if (withCatalog && metaData.isCatalogAtStart()) {
			name.append(quoteIdentifier(catalog, quote)).append(catalogSeparator);
		}
		if (schema != null && !schema.isEmpty()) {
			name.append(quoteIdentifier(schema, quote)).append('.');
		}
		name.append(quoteIdentifier(table, quote));
		if (withCatalog && !metaData.isCatalogAtStart()) {
			name.append(catalogSeparator).append(quoteIdentifier(catalog, quote));
		}
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + name + " WHERE 1 = 0");
				ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData source = rs.getMetaData();
			RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
			int count = source.getColumnCount();
			copy.setColumnCount(count);
			for (int i = 1; i <= count; i++) {
				copy.setColumnName(i, source.getColumnName(i));
				copy.setColumnLabel(i, source.getColumnLabel(i));
				copy.setColumnType(i, source.getColumnType(i));
				copy.setColumnTypeName(i, source.getColumnTypeName(i));
				copy.setPrecision(i, Math.max(0, source.getPrecision(i)));
				copy.setScale(i, Math.max(0, source.getScale(i)));
				copy.setNullable(i, source.isNullable(i));
				copy.setSigned(i, source.isSigned(i));
				copy.setAutoIncrement(i, source.isAutoIncrement(i));
				copy.setCaseSensitive(i, source.isCaseSensitive(i));
				copy.setCurrency(i, source.isCurrency(i));
				copy.setSearchable(i, source.isSearchable(i));
				copy.setColumnDisplaySize(i, Math.max(0, source.getColumnDisplaySize(i)));
				copy.setTableName(i, source.getTableName(i) != null ? source.getTableName(i) : table);
				copy.setSchemaName(i, source.getSchemaName(i) != null ? source.getSchemaName(i) : (schema != null ? schema : ""));
				copy.setCatalogName(i, source.getCatalogName(i) != null ? source.getCatalogName(i) : (catalog != null ? catalog : ""));
			}
			return copy;
		}
	}

	/** An identifier in the database's quotes, with quotes inside it doubled. */
	private static String quoteIdentifier(String identifier, String quote) {
		if (quote.isEmpty()) {
			return identifier;
		}
		return quote + identifier.replace(quote, quote + quote) + quote;
	}
}
