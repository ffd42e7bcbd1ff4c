// Stand-in for the ETL engine's connection of a graph (database, JMS, Kafka, OAuth2, ...): id, name, type and settings.
package org.jetel.database;

import org.jetel.exception.ComponentNotReadyException;

public interface IConnection {

	String getId();

	String getName();

	/** The connection type, e.g. "JDBC", "KAFKA", "OAUTH2". */
	String getType();

	void init() throws ComponentNotReadyException;

	void free();
}
