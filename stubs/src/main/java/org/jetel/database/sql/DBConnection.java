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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jetel.database.GenericConnection;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.graph.TransformationGraph;

public class DBConnection extends GenericConnection {

	public static final String TYPE = "JDBC";

	private final Map<String, SqlConnection> openConnections = new ConcurrentHashMap<>();
	private volatile boolean ready;

	public DBConnection(Properties properties) {
		super(null, TYPE, properties);
	}

	@Override
	public void setGraph(TransformationGraph graph) {
		super.setGraph(graph);
	}

	/** Checks the settings and loads the JDBC driver class, if one is named. */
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
						return connection.getMetaData().getColumns((String) args[2], (String) args[1], (String) args[0], "%");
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
}
