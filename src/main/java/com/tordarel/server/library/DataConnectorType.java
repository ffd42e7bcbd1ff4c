package com.tordarel.server.library;

/**
 * This enum represents the role of a data connector.
 * 
 *
 */
public enum DataConnectorType {
	
    /**
     * Connector is used as source.
     */
	SOURCE,
	
	/**
	 * Connector is used as target.
	 */
    TARGET;
}
