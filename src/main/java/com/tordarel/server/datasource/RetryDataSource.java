package com.tordarel.server.datasource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jndi.JndiTemplate;

/**
 * Data source of a server database (the system database, or the Data Manager database) that
 * retries opening a connection when the database is not reachable for a moment. The target is
 * either a data source looked up in JNDI (type "JNDI") or a JDBC driver with URL and credentials
 * (type "JDBC"); a target set directly wins. It also tells the kind of the database, which it
 * reads from the JDBC driver of the first connection.
 */
public class RetryDataSource extends DelegatingDataSource implements InitializingBean {

	private static final Logger log = Logger.getLogger(RetryDataSource.class);

	private String datasourceType = "JDBC";
	private String jndiName;
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private int retries = 3;
	private long retryDelayMillis = 2000;

	private volatile String jdbcDriverName;
	private volatile String jdbcDriverVersion;

	public void setDatasourceType(String datasourceType) {
		this.datasourceType = datasourceType;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets how many times a failed attempt to open a connection is repeated.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setRetryDelayMillis(long retryDelayMillis) {
		this.retryDelayMillis = retryDelayMillis;
	}

	/**
	 * Creates the target data source from the properties unless one was set.
	 */
	@Override
	public void afterPropertiesSet() {
		// A target set directly wins over the type, JNDI name and JDBC properties.
		if (getTargetDataSource() == null) {
			// Every type other than "JNDI", ignoring case, including null, builds a driver-manager
			// data source.
			if ("JNDI".equalsIgnoreCase(datasourceType)) {
				try {
					setTargetDataSource(new JndiTemplate().lookup(jndiName, DataSource.class));
				} catch (NamingException e) {
					throw new IllegalStateException("Cannot look up the data source " + jndiName, e);
				}
			} else {
				DriverManagerDataSource target = new DriverManagerDataSource(url, username, password);
				if (driverClassName != null && !driverClassName.isEmpty()) {
					target.setDriverClassName(driverClassName);
				}
				setTargetDataSource(target);
			}
		}
		// The superclass check needs the target set above.
		super.afterPropertiesSet();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return withRetries(null, null);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return withRetries(username, password);
	}

	/**
	 * Retries must be 0 or more: with the default of 3 there are 4 attempts and at most 3 pauses
	 * of 2000 ms, 6000 ms in all. With a negative value no attempt runs and throw last throws a
	 * NullPointerException.
	 */
	private Connection withRetries(String user, String pass) throws SQLException {
		SQLException last = null;
		for (int attempt = 0; attempt <= retries; attempt++) {
			try {
				// A null user selects the target's no-argument getConnection, which ignores the
				// password.
				Connection connection = user == null ? obtainTargetDataSource().getConnection() : obtainTargetDataSource().getConnection(user, pass);
				readDriverInfo(connection);
				return connection;
			} catch (SQLException e) {
				last = e;
				// No pause follows the last attempt; its exception is thrown right away.
				if (attempt < retries) {
					log.warn("Cannot open a database connection (attempt " + (attempt + 1) + " of " + (retries + 1) + "): " + e.getMessage());
					try {
						Thread.sleep(retryDelayMillis);
					} catch (InterruptedException ie) {
						// Restores the interrupt flag and gives up at once with the exception of
						// the current attempt.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}
		}
		throw last;
	}

	private void readDriverInfo(Connection connection) throws SQLException {
		// Reads the metadata only until the first connection succeeds. The version is written
		// before the name, so a thread that sees a non-null name also sees the version.
		if (jdbcDriverName == null) {
			DatabaseMetaData metaData = connection.getMetaData();
			jdbcDriverVersion = metaData.getDriverVersion();
			jdbcDriverName = metaData.getDriverName();
		}
	}

	/**
	 * Opens a connection only when no driver information is known yet. If that fails, the
	 * configured driver class name stands in, or "" when none is set, and the version stays null.
	 */
	private String driverName() {
		if (jdbcDriverName == null) {
			try (Connection connection = getConnection()) {
				// the driver information is read while opening the connection
				connection.isClosed();
			} catch (SQLException e) {
				log.warn("Cannot read the JDBC driver of the database", e);
				return driverClassName == null ? "" : driverClassName;
			}
		}
		return jdbcDriverName;
	}

	/**
	 * @return name of the JDBC driver (as the driver reports it)
	 */
	public String getJdbcDriverName() {
		return driverName();
	}

	public String getJdbcDriverVersion() {
		driverName();
		return jdbcDriverVersion;
	}

	private boolean driverNameContains(String... parts) {
		// Adds the configured class name to the reported driver name so either can match. The
		// English locale keeps lower-casing independent of the default locale.
		String name = (driverName() + " " + (driverClassName == null ? "" : driverClassName)).toLowerCase(Locale.ENGLISH);
		for (String part : parts) {
			if (name.contains(part)) {
				return true;
			}
		}
		return false;
	}

	public boolean isDerby() {
		return driverNameContains("derby");
	}

	public boolean isPostgre() {
		return driverNameContains("postgres");
	}

	public boolean isMssql() {
		return driverNameContains("sqlserver", "sql server", "jtds");
	}

	public boolean isOracle() {
		return driverNameContains("oracle");
	}
}
