/*
 * Stand-in for the ETL engine's DataSetRecordConsumer: receives the rows of a data set one by one
 * as they are read.
 */
package org.jetel.datamanager;

public interface DataSetRecordConsumer {

	void consume(DataSetRecord record);
}
