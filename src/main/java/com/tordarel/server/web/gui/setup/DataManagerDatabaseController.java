/*
 * Validates the data manager's database setting, offering only the Oracle, MS SQL and PostgreSQL
 * types. Validation requires a JNDI name and a connection opened through openJndiConnection.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;

import org.jetel.util.string.UnicodeBlanks;

public class DataManagerDatabaseController extends DbConfigController {

	private static final long serialVersionUID = 1L;

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.DATA_MANAGER_DATABASE;
	}

	@Override
	public List<DBType> getDBTypes() {
		// Fixed-size list; Derby is not among the choices.
		return Arrays.asList(
				DBType.ORACLE,
				DBType.MSSQL,
				DBType.POSTGRESQL);
	}

	@Override
	protected boolean validateSettings(boolean showDetails, List<Message> messages) {
    	try {

    		// A blank name fails before any JNDI lookup is tried.
    		if (UnicodeBlanks.isBlank(jndiName)) {
                messages.add(Message.createKeyMsg(MessageType.error, "MSG_ENTER_JNDI_NAME"));
                return false;
    		}

    		// Try-with-resources closes the connection on every path and skips close when the
    		// connection is null.
    		try (Connection jndiCon = openJndiConnection(messages)) {
    		if (jndiCon == null) {
    			return false;
    		}
    		// On request, reports the product name and version from the connection's metadata.
    		if (showDetails) {
    			messages.add(Message.createKeyMsg(MessageType.info, "MSG_DB_CONNECTION_ESTABLISHED").addParam(jndiCon.getMetaData().getDatabaseProductName()).addParam(jndiCon.getMetaData().getDatabaseProductVersion()));
    		}
    		
    		return true;
    		}
		} catch (NamingException e) {
			// catch-all for JNDI
            messages.add(Message.createKeyMsg(MessageType.error, "MSG_JNDI_ERROR_OCCURRED", e));
		} catch (SQLException e) {
			// catch-all for database
            messages.add(Message.createKeyMsg(MessageType.error, "MSG_DB_ERROR_OCCURRED", e));
		}
		// Reached only after a JNDI or SQL exception has been recorded.
		return false;
    }

}
