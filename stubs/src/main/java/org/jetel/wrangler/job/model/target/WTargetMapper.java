/*
 * Stand-in for the ETL engine's WTargetMapper: what each field of a data target is filled with
 * (a job column, a constant or nothing), checked against the target's metadata.
 */
package org.jetel.wrangler.job.model.target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetel.metadata.DataRecordMetadata;

@XmlAccessorType(XmlAccessType.FIELD)
public class WTargetMapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kinds of value a target field is filled with. */
	public enum WTargetColumnMappedValueType {
		/** The value of the job column named by the value. */
		COLUMN,
		/** The value itself. */
		CONSTANT,
		/** No value (null). */
		NULL
	}

	/** The value a target field is filled with. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class WTargetColumnMappedValue implements Serializable {

		private static final long serialVersionUID = 1L;

		@XmlAttribute
		private WTargetColumnMappedValueType type;
		@XmlAttribute
		private String value;

		public WTargetColumnMappedValue() {
		}

		public WTargetColumnMappedValueType getType() {
			return type;
		}

		public void setType(WTargetColumnMappedValueType type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/** One mapping as stored in the job file. */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Mapping implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlAttribute
		String targetField;
		@XmlElement
		WTargetColumnMappedValue value;
	}

	@XmlElement(name = "mapping")
	private List<Mapping> mappings = new ArrayList<>();

	@XmlTransient
	private DataRecordMetadata targetMetadata;

	public WTargetMapper() {
	}

	public void addMapping(String targetField, WTargetColumnMappedValue value) {
		mappings.removeIf(m -> m.targetField.equals(targetField));
		Mapping mapping = new Mapping();
		mapping.targetField = targetField;
		mapping.value = value;
		mappings.add(mapping);
	}

	/** The mappings by target field name, sorted. */
	public Map<String, WTargetColumnMappedValue> getAllMappings() {
		Map<String, WTargetColumnMappedValue> result = new TreeMap<>();
		for (Mapping m : mappings) {
			result.put(m.targetField, m.value);
		}
		return result;
	}

	public DataRecordMetadata getTargetMetadata() {
		return targetMetadata;
	}

	public void setTargetMetadata(DataRecordMetadata targetMetadata) {
		this.targetMetadata = targetMetadata;
	}
}
