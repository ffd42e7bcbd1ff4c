/*
 * Reads the ID, DELETED and STATUS system columns of a record as typed values; casts throw
 * ClassCastException on other stored types, and a null value throws NullPointerException in each
 * method.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.datamanager.schema.SystemColumn;

import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecord.Status;

public class SystemColumnValues {
	
	public static long getId(DataSetRecord record) {
		return (Long) record.getColumnValue(SystemColumn.ID.getName());
	}
	
	public static boolean isDeleted(DataSetRecord record) {
		return (Boolean) record.getColumnValue(SystemColumn.DELETED.getName());
	}

	public static Status getStatus(DataSetRecord record) {
		return Status.valueOf((String) record.getColumnValue(SystemColumn.STATUS.getName()));
	}

}
