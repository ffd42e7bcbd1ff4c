// Stand-in for the ETL engine's factory of connections by type: JDBC gives a database connection, other types a
// connection holding their settings.
package org.jetel.database;

import java.util.Properties;

import org.jetel.database.sql.DBConnection;
import org.jetel.graph.TransformationGraph;

public final class ConnectionFactory {

	private ConnectionFactory() {
	}

	public static IConnection createConnection(TransformationGraph graph, String type, Properties properties) {
		if (type == null) {
			throw new IllegalArgumentException("Connection type is missing");
		}
		if ("JDBC".equalsIgnoreCase(type)) {
			DBConnection connection = new DBConnection(properties);
			connection.setGraph(graph);
			return connection;
		}
		return new GenericConnection(graph, type, properties);
	}
}
