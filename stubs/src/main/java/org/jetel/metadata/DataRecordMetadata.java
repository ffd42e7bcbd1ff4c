// Stand-in for the ETL engine's description of a record: its name, layout (delimiters, quoting) and ordered fields.
package org.jetel.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetel.data.Defaults;
import org.jetel.graph.TransformationGraph;

public class DataRecordMetadata implements Serializable, Iterable<DataFieldMetadata> {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String label;
	private String description;
	private DataRecordParsingType parsingType;
	private String fieldDelimiter;
	private String recordDelimiter;
	private Character quoteChar;
	private boolean quotedStrings;
	private final List<DataFieldMetadata> fields = new ArrayList<>();
	private final Properties recordProperties = new Properties();
	private transient TransformationGraph graph;

	public DataRecordMetadata(String name) {
		this(name, DataRecordParsingType.DELIMITED);
	}

	public DataRecordMetadata(String name, DataRecordParsingType parsingType) {
		this.name = name;
		this.parsingType = parsingType == null ? DataRecordParsingType.DELIMITED : parsingType;
	}

	public DataRecordMetadata duplicate() {
		DataRecordMetadata copy = new DataRecordMetadata(name, parsingType);
		copy.id = id;
		copy.label = label;
		copy.description = description;
		copy.fieldDelimiter = fieldDelimiter;
		copy.recordDelimiter = recordDelimiter;
		copy.quoteChar = quoteChar;
		copy.quotedStrings = quotedStrings;
		copy.recordProperties.putAll(recordProperties);
		for (DataFieldMetadata field : fields) {
			copy.addField(field.duplicate());
		}
		copy.graph = graph;
		return copy;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelOrName() {
		return label == null || label.isEmpty() ? name : label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DataRecordParsingType getParsingType() {
		return parsingType;
	}

	public void setParsingType(DataRecordParsingType parsingType) {
		this.parsingType = parsingType;
	}

	// --- fields ---

	public void addField(DataFieldMetadata field) {
		fields.add(field);
		field.setDataRecordMetadata(this);
	}

	public void addField(int index, DataFieldMetadata field) {
		fields.add(index, field);
		field.setDataRecordMetadata(this);
	}

	/** Removes the field of the given name, if there is one. */
	public void delField(String fieldName) {
		int index = getFieldPosition(fieldName);
		if (index >= 0) {
			fields.remove(index).setDataRecordMetadata(null);
		}
	}

	public DataFieldMetadata getField(int index) {
		return fields.get(index);
	}

	public DataFieldMetadata getField(String fieldName) {
		int index = getFieldPosition(fieldName);
		return index < 0 ? null : fields.get(index);
	}

	public int getFieldPosition(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	public List<DataFieldMetadata> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public String[] getFieldNamesArray() {
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields.get(i).getName();
		}
		return names;
	}

	public int getNumFields() {
		return fields.size();
	}

	@Override
	public java.util.Iterator<DataFieldMetadata> iterator() {
		return getFields().iterator();
	}

	// --- layout ---

	/** The field delimiters as written (alternatives separated by "\\|"). */
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String[] getFieldDelimiters() {
		return fieldDelimiter == null || fieldDelimiter.isEmpty() ? null : fieldDelimiter.split(Defaults.DataFormatter.DELIMITER_DELIMITERS_REGEX);
	}

	public boolean isSpecifiedFieldDelimiter() {
		return fieldDelimiter != null && !fieldDelimiter.isEmpty();
	}

	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public String[] getRecordDelimiters() {
		return recordDelimiter == null || recordDelimiter.isEmpty() ? null : recordDelimiter.split(Defaults.DataFormatter.DELIMITER_DELIMITERS_REGEX);
	}

	public boolean isSpecifiedRecordDelimiter() {
		return recordDelimiter != null && !recordDelimiter.isEmpty();
	}

	public Character getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
	}

	public boolean isQuotedStrings() {
		return quotedStrings;
	}

	public void setQuotedStrings(boolean quotedStrings) {
		this.quotedStrings = quotedStrings;
	}

	public Properties getRecordProperties() {
		return recordProperties;
	}

	public TransformationGraph getGraph() {
		return graph;
	}

	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.valueOf(name)).append('[');
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(fields.get(i));
		}
		return text.append(']').toString();
	}
}
