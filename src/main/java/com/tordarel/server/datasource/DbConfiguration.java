package com.tordarel.server.datasource;

import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.config.Status.StatusType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Configuration category of a database connection: the server (system) database, or with the key
 * prefix "datamanager." the Data Manager database. The connection is either a JDBC driver with URL
 * and credentials, or a data source looked up in JNDI. The status tells whether a connection can be
 * opened with the configured values. Changes need a server restart.
 */
public class DbConfiguration extends AbstractConfigurationCategory {

	private static final String TYPE_JDBC = "JDBC";
	private static final String TYPE_JNDI = "JNDI";

	/**
	 * The connection properties; each is a configuration key after the category's prefix.
	 */
	public static enum ConnectionParam {
		DATASOURCE_TYPE("datasource.type"),
		DATASOURCE_JNDI_NAME("datasource.jndiName"),
		DRIVER_NAME("jdbc.driverClassName"),
		URL("jdbc.url"),
		USERNAME("jdbc.username"),
		PASSWORD("jdbc.password"),
		DIALECT("jdbc.dialect");

		private final String key;

		private ConnectionParam(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	private ConfigurationCategoryType type = ConfigurationCategoryType.DATABASE;
	private String keyPrefix = "";
	private String name = "Database";

	/**
	 * Sets which database the category configures: DATABASE (keys without prefix) or
	 * DATA_MANAGER_DATABASE (keys with the prefix "datamanager.").
	 */
	public void setType(ConfigurationCategoryType type) {
		// Any type other than DATA_MANAGER_DATABASE resets the prefix and name to those of the
		// system database.
		this.type = type;
		if (type == ConfigurationCategoryType.DATA_MANAGER_DATABASE) {
			this.keyPrefix = "datamanager.";
			this.name = "Data Manager Database";
		} else {
			this.keyPrefix = "";
			this.name = "Database";
		}
	}

	@Override
	public ConfigurationCategoryType getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isServerRestartRequired() {
		return true;
	}

	/**
	 * @return the configuration key of the connection property in this category
	 */
	public String getParamKey(ConnectionParam param) {
		// For example, URL gives "jdbc.url" for the system database and "datamanager.jdbc.url" for
		// the Data Manager database.
		return keyPrefix + param.getKey();
	}

	@Override
	protected List<String> getKeyPrefixes() {
		// System database keys have no common prefix, so the category claims every key starting
		// with "datasource." or "jdbc."; the Data Manager category claims every key under
		// "datamanager.".
		return keyPrefix.isEmpty() ? Arrays.asList("datasource.", "jdbc.") : Collections.singletonList(keyPrefix);
	}

	@Override
	public void init() {
		// Computes the status once at start, so a broken connection is already shown before
		// anything is changed.
		refreshStatus();
	}

	/**
	 * Tries to open a connection with the properties.
	 */
	@Override
	protected Status computeStatus(Map<String, String> properties) {
		Status status = new Status();
		// A missing type means JDBC; both types are compared ignoring case.
		String datasourceType = properties.get(getParamKey(ConnectionParam.DATASOURCE_TYPE));
		try {
			if (TYPE_JNDI.equalsIgnoreCase(datasourceType)) {
				String jndiName = properties.get(getParamKey(ConnectionParam.DATASOURCE_JNDI_NAME));
				if (jndiName == null || jndiName.isEmpty()) {
					// A blank JNDI name or URL gives NOT_CONFIGURED rather than an error.
					return notConfigured(status);
				}
				// A bound object that is not a DataSource throws ClassCastException, which is
				// caught below and reported as a configuration error.
				DataSource dataSource = (DataSource) new InitialContext().lookup(jndiName);
				try (Connection connection = dataSource.getConnection()) {
					// Opening the connection is the real test; the metadata call only touches the
					// connection before it is closed.
					connection.getMetaData();
				}
			} else if (datasourceType == null || TYPE_JDBC.equalsIgnoreCase(datasourceType)) {
				String driverName = properties.get(getParamKey(ConnectionParam.DRIVER_NAME));
				String url = properties.get(getParamKey(ConnectionParam.URL));
				if (url == null || url.isEmpty()) {
					return notConfigured(status);
				}
				if (driverName != null && !driverName.isEmpty()) {
					// Loading the class lets an older driver register itself with DriverManager;
					// without a name, the lookup below has to find a registered driver that
					// accepts the URL.
					Class.forName(driverName);
				}
				Properties info = new Properties();
				putIfSet(info, "user", properties.get(getParamKey(ConnectionParam.USERNAME)));
				putIfSet(info, "password", properties.get(getParamKey(ConnectionParam.PASSWORD)));
				// Throws SQLException when no registered driver accepts the URL.
				Driver driver = DriverManager.getDriver(url);
				try (Connection connection = driver.connect(url, info)) {
					// By the JDBC contract, connect returns null instead of throwing for a URL the
					// driver does not handle.
					if (connection == null) {
						throw new SQLException("The driver does not accept the URL " + url);
					}
				}
			} else {
				// An unknown type returns here, so the status is never set to OK.
				status.setStatusType(StatusType.ERROR);
				status.getMessages().add(Message.createKeyMsg(MessageType.error, CONFIGURATION_ERROR_KEY)
						.addParam("Unknown data source type " + datasourceType));
				return status;
			}
			status.setStatusType(StatusType.OK);
		} catch (SQLException | ClassNotFoundException | NamingException | ClassCastException e) {
			status.setStatusType(StatusType.ERROR);
			status.getMessages().add(Message.createKeyMsg(MessageType.error, CONFIGURATION_ERROR_KEY).addParam(e.getMessage()));
		}
		return status;
	}

	private static Status notConfigured(Status status) {
		status.setStatusType(StatusType.NOT_CONFIGURED);
		return status;
	}

	private static void putIfSet(Properties info, String key, String value) {
		// Properties rejects null values, so user and password are left out when they are not
		// configured.
		if (value != null) {
			info.setProperty(key, value);
		}
	}
}
