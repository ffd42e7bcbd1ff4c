package com.tordarel.server.facade.api.misc;

/**
 * Object carrying the time it was taken at, e.g. a sample of node statistics kept in a time window.
 */
public interface TimestampedObject {

	/**
	 * @return the time of the object in milliseconds since the epoch
	 */
	long getTimestamp();
}
