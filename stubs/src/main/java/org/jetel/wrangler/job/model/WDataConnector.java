/*
 * Stand-in for the ETL engine's WDataConnector: a data source or target of a wrangler job that
 * is a connector (a subgraph) of a library.
 */
package org.jetel.wrangler.job.model;

public interface WDataConnector {

	/** The code of the library (sandbox) holding the connector. */
	String getLibraryCode();

	/** The path of the connector's subgraph in the library. */
	String getConnectorPath();
}
