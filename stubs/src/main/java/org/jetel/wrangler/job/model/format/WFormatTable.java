/*
 * Stand-in for the ETL engine's WFormatTable: the formatting properties (format, locale, time
 * zone ...) a wrangler job sets for its columns, per column name and type.
 */
package org.jetel.wrangler.job.model.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class WFormatTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One formatting property of one column, as stored in the job file. */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlAttribute
		String column;
		@XmlAttribute
		String type;
		@XmlAttribute
		String key;
		@XmlAttribute
		String value;
	}

	@XmlElement(name = "format")
	private List<Entry> entries = new ArrayList<>();

	public WFormatTable() {
	}

	/** Sets the property of the column of the type; a null value removes it. */
	public void addFormattingProperty(String columnName, WPrimitiveType columnType, String key, String value) {
		entries.removeIf(e -> e.column.equals(columnName) && e.type.equals(columnType.getName()) && e.key.equals(key));
		if (value != null) {
			Entry entry = new Entry();
			entry.column = columnName;
			entry.type = columnType.getName();
			entry.key = key;
			entry.value = value;
			entries.add(entry);
		}
	}

	/** The property of the column of the type, or null when it is not set. */
	public String getFormattingProperty(String columnName, WPrimitiveType columnType, String key) {
		SortedMap<String, String> properties = getAllFormats().get(new ColumnIdentification(columnName, columnType));
		return properties != null ? properties.get(key) : null;
	}

	/** All properties, by column, sorted by column and property name. */
	public Map<ColumnIdentification, SortedMap<String, String>> getAllFormats() {
		Map<ColumnIdentification, SortedMap<String, String>> result = new TreeMap<>();
		for (Entry e : entries) {
			result.computeIfAbsent(new ColumnIdentification(e.column, WPrimitiveType.fromName(e.type)), k -> new TreeMap<>())
					.put(e.key, e.value);
		}
		return result;
	}
}
