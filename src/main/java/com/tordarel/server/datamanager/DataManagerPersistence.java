package com.tordarel.server.datamanager;

import com.tordarel.server.persistent.DataSet;

import java.io.Serializable;
import java.util.List;

import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecordConsumer;

/**
 * Interface with persistent storage operations of the Data Manager.
 * 
 */
public interface DataManagerPersistence {

	/**
	 * Bean name used to look up or wire the persistence implementation.
	 */
	String BEAN_NAME = "dataManagerPersistence";
	
	/**
	 * @return true if the connection to the Data Manager storage is configured.
	 * When it is not, the other methods throw
	 * {@link com.tordarel.server.facade.api.exceptions.DataManagerStorageNotConfiguredException}
	 * (see {@link DataManagerPersistenceConfiguredAdvice}).
	 */
	boolean isConfigured();
	
	/**
	 * Creates the internal tables for a given {@link DataSet}.
	 * 
	 * @param dataSet
	 */
	void createTables(DataSet dataSet);
	
	/**
	 * Deletes the internal tables for a given {@link DataSet}.
	 * @param dataSet data set
	 */
	void deleteTables(DataSet dataSet);
	
	/**
	 * Inserts given {@link DataSetRecord}s into a table and returns their generated primary keys.
	 * @param dataSet
	 * @param records
	 * @param runId run that creates the records
	 * @return list of primary keys
	 */
	List<Long> insertRecords(DataSet dataSet, List<DataSetRecord> records, long runId);

	/**
	 * Loads a {@link DataSetRecord} given its primary key.
	 * @param dataSet
	 * @param pk
	 * @return
	 */
	DataSetRecord readRecord(DataSet dataSet, long pk);
	
	/**
	 * Returns number of {@link DataSetRecord}s matching the given condition
	 * @param dataSet
	 * @param rowFilter
	 * @return
	 */
	Long countSearchedRecords(DataSet dataSet, RowFilter rowFilter);

	/**
	 * Searches records in a given data set. Only records matching the given condition
	 * are returned. 
	 * @param dataSet
	 * @param rowFilter
	 * @param orderByBuilder
	 * @param offset
	 * @param limit
	 * @return
	 */
	List<DataSetRecord> searchRecords(DataSet dataSet, RowFilter rowFilter, OrderByBuilder orderByBuilder, Long offset,
			Integer limit);

	/**
	 * Reads records of a given data set and passes them to the data record consumer.
	 * If includeDeleted is false, deleted records are not passed to the consumer.
	 * 
	 * @param dataSet
	 * @param dataSetRecordConsumer
	 * @param status only read records matching given status
	 * @param includeDeleted
	 */
	void readRecordStream(DataSet dataSet, DataSetRecordConsumer dataSetRecordConsumer, DataSetRecord.Status status, boolean includeDeleted);

	/**
	 * Updates a value of a single field in a {@link DataSetRecord}
	 * @param userName user performing the change
	 * @param dataSet
	 * @param pk
	 * @param fieldName
	 * @param original original value of the field
	 * @param updated updated value of the field
	 */
	void updateCell(String userName, DataSet dataSet, long pk, String fieldName, Serializable original,
			Serializable updated);

	/**
	 * Deletes all expired {@link DataSetRecord}s.
	 * @param dataSet the data set
	 * 
	 * @return the number of removed records
	 */
	long deleteExpiredRecords(DataSet dataSet);

	/**
	 * Gathers information about the last load of a given data set.
	 * @param dataSet the data set
	 * @return last load information
	 */
	DataSetStatsCache.LastLoadInfo getLastLoad(DataSet dataSet);

	/**
	 * Aggregates record counts per status in a given data set.
	 * @param dataSet the data set
	 * @return status counts
	 */
	DataSetStatsCache.StatusCounts getStatusCounts(DataSet dataSet);

	/**
	 * Fetches record modification info for given {@link DataSetRecord}s.
	 * @param dataSet
	 * @param records
	 * @return
	 */
	DataSetSearchResult.RecordModifications getRecordModifications(DataSet dataSet, List<DataSetRecord> records);	
}
