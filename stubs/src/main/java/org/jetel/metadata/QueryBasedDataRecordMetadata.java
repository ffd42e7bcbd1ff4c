// Stand-in for the ETL engine's metadata whose fields come from a database query; the query and its settings are kept as
// parameters (sqlQuery, connection, ...).
package org.jetel.metadata;

import java.util.Properties;

public class QueryBasedDataRecordMetadata extends DataRecordMetadata {

	private static final long serialVersionUID = 1L;

	private final Properties parameters;

	public QueryBasedDataRecordMetadata(String name, Properties parameters) {
		super(name, DataRecordParsingType.DELIMITED);
		this.parameters = parameters == null ? new Properties() : parameters;
	}

	public Properties getParameters() {
		return parameters;
	}
}
