package com.tordarel.server.worker.commons.wsjdbc;

/**
 * A WS-JDBC adapter living in this JVM, as seen by the adapter clean-up: it tells how long it has
 * not been used.
 */
public interface WorkerAdapter {

	/**
	 * @return milliseconds since the last call of any operation of the adapter
	 */
	long getIdleTime();

}
