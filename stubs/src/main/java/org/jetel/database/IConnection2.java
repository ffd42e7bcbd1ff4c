// Stand-in for the ETL engine's connection that can hand out its resolved settings for an operation.
package org.jetel.database;

import java.util.Properties;

import org.jetel.exception.ComponentNotReadyException;

public interface IConnection2 extends IConnection {

	enum Operation {
		READ, WRITE
	}

	/** The settings with graph parameters resolved, for the given kind of use. */
	Properties getConfiguration(Operation operation) throws ComponentNotReadyException;
}
