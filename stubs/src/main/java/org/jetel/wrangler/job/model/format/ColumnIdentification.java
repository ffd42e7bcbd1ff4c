/*
 * Stand-in for the ETL engine's ColumnIdentification: a column of a wrangler job by name and
 * type, the key of the job's format table.
 */
package org.jetel.wrangler.job.model.format;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public class ColumnIdentification implements Comparable<ColumnIdentification>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Comparator<ColumnIdentification> ORDER = Comparator
			.comparing(ColumnIdentification::getColumnName, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(ColumnIdentification::getColumnType, Comparator.nullsFirst(Comparator.naturalOrder()));

	private final String columnName;
	private final WPrimitiveType columnType;

	public ColumnIdentification(String columnName, WPrimitiveType columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public WPrimitiveType getColumnType() {
		return columnType;
	}

	@Override
	public int compareTo(ColumnIdentification o) {
		return ORDER.compare(this, o);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnIdentification)) {
			return false;
		}
		ColumnIdentification other = (ColumnIdentification) obj;
		return Objects.equals(columnName, other.columnName) && columnType == other.columnType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(columnName, columnType);
	}

	@Override
	public String toString() {
		return columnName + "|" + (columnType != null ? columnType.getName() : null);
	}
}
