/*
 * Validates the database settings of the configuration GUI by checking in turn that a database
 * type is chosen, a dialect can be created and a JNDI name is given, then opening the JNDI
 * connection and comparing its metadata with the chosen type. Each failed check adds one error
 * message and returns false, so only the first problem found is reported. A NamingException or
 * SQLException thrown during the checks also becomes an error message and a false result. Once a
 * connection is opened, it is closed on every path out of the checks.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Controller handling all the interaction with Database settings in configuration web GUI.
 *
 */
public class DatabaseConfigController extends DbConfigController {

	private static final long serialVersionUID = 1L;

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.DATABASE;
	}

	@Override
	public List<DBType> getDBTypes() {
		// Every DBType constant is offered, in enum declaration order.
		return Arrays.asList(DBType.values());
	}

	@Override
	protected boolean validateSettings(boolean showSuccess, List<Message> messages) {

		try {
			if (database == null) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_SELECT_DATABASE"));
				return false;
			}
			if (createDialect() == null) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_CANNOT_CREATE_DIALECT"));
				return false;
			}
			if (UnicodeBlanks.isBlank(jndiName)) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_ENTER_JNDI_NAME"));
				return false;
			}

			// openJndiConnection adds its own messages on failure, so a null connection returns false
			// without adding another one.
			Connection con = openJndiConnection(messages);
			if (con == null) {
				return false;
			}
			try {

			String productName = con.getMetaData().getDatabaseProductName();
			if (!database.isCorrectProductName(productName)) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_WRONG_DATABASE_SELECTED")
						.addParam(database.getLabel())
						.addParam(productName));
				return false;
			}
			// The two MSSQL types are told apart by the connection URL: a URL containing "jtds" in
			// any letter case is accepted only for MSSQL_JTDS and rejected for MSSQL.
			if (database == DBType.MSSQL && con.getMetaData().getURL().toLowerCase().contains("jtds")) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_WRONG_MSSQL_SELECTED"));
				return false;
			}

			if (database == DBType.MSSQL_JTDS && !con.getMetaData().getURL().toLowerCase().contains("jtds")) {
				messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_WRONG_MSSQL_JTDS_SELECTED"));
				return false;
			}
			// With showSuccess false, a passing check adds no message at all; otherwise the
			// message carries the product name and version.
			if (showSuccess) {
				messages.add(Message.createKeyMsg(Response.MessageType.info, "MSG_DB_CONNECTION_ESTABLISHED")
						.addParam(productName)
						.addParam(con.getMetaData().getDatabaseProductVersion()));
			}

			return true;
			} finally {
				// a failure while closing does not change the validation result
				closeConnection(con);
			}

		} catch (NamingException e) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_ERROR_OCCURRED", e));

		} catch (SQLException e) {
			messages.add(Message.createKeyMsg(Response.MessageType.error, "MSG_DB_ERROR_OCCURRED", e));
		}

		// Reached only after a NamingException or SQLException, because every path inside the try
		// returns, and the catch has already added the error message.
		return false;
	}

}
