/*
 * Stand-in for the ETL engine's DataSetRecord: a row of a data manager data set, its column
 * values by column name; it travels between server and worker serialized.
 */
package org.jetel.datamanager;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSetRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Where a row is in its review: new, edited, approved, committed to the target. */
	public enum Status {
		NEW, EDITED, APPROVED, COMMITTED
	}

	private final LinkedHashMap<String, Serializable> values = new LinkedHashMap<>();

	public DataSetRecord() {
	}

	/** The value of the column, or null (also for a column the row does not have). */
	public Serializable getColumnValue(String columnName) {
		return values.get(columnName);
	}

	/** Sets the value of the column; null is a null value, kept as such. */
	public void setColumnValue(String columnName, Serializable value) {
		values.put(columnName, value);
	}

	/** Whether the row has a value (possibly null) for the column. */
	public boolean hasColumn(String columnName) {
		return values.containsKey(columnName);
	}

	/** The values by column name, in the order set. */
	public Map<String, Serializable> getColumnValues() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DataSetRecord && values.equals(((DataSetRecord) obj).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return "DataSetRecord" + values;
	}
}
