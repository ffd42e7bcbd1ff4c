// Stand-in for the ETL engine's dictionary of a graph: named entries, each with a type and input/output flags, which
// carry values into and out of a run.
package org.jetel.graph.dictionary;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Type of dictionary entries, named by its type id (string, integer, object, ...). */
	public static class DictionaryType implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String typeId;

		public DictionaryType(String typeId) {
			this.typeId = typeId;
		}

		public String getTypeId() {
			return typeId;
		}

		/** Whether values of this type can be stored in a run's history. */
		public boolean isPersistable() {
			return !"object".equals(typeId) && !"readable.channel".equals(typeId) && !"writable.channel".equals(typeId);
		}
	}

	/** One dictionary entry. */
	public static class DictionaryEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		private final DictionaryType type;
		private final boolean input;
		private final boolean output;
		private final boolean required;
		private final String contentType;
		private Object value;

		public DictionaryEntry(DictionaryType type, boolean input, boolean output, boolean required, String contentType, Object value) {
			this.type = type;
			this.input = input;
			this.output = output;
			this.required = required;
			this.contentType = contentType;
			this.value = value;
		}

		public DictionaryType getType() {
			return type;
		}

		public boolean isInput() {
			return input;
		}

		public boolean isOutput() {
			return output;
		}

		public boolean isRequired() {
			return required;
		}

		public String getContentType() {
			return contentType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	private final Map<String, DictionaryEntry> entries = new LinkedHashMap<>();
	private final Map<String, Object> defaultValues = new LinkedHashMap<>();
	private boolean initialized;

	public void addEntry(String name, String typeId, boolean input, boolean output, boolean required, String contentType, Object value) {
		entries.put(name, new DictionaryEntry(new DictionaryType(typeId), input, output, required, contentType, value));
		defaultValues.put(name, value);
	}

	/** Sets every entry to its value from the job file. */
	public void init() {
		for (Map.Entry<String, DictionaryEntry> e : entries.entrySet()) {
			e.getValue().setValue(defaultValues.get(e.getKey()));
		}
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public Set<String> getKeys() {
		return Collections.unmodifiableSet(entries.keySet());
	}

	public boolean hasEntry(String name) {
		return entries.containsKey(name);
	}

	public DictionaryEntry getEntry(String name) {
		return entries.get(name);
	}

	public DictionaryType getType(String name) {
		DictionaryEntry entry = entries.get(name);
		return entry == null ? null : entry.getType();
	}

	public Object getValue(String name) {
		DictionaryEntry entry = entries.get(name);
		return entry == null ? null : entry.getValue();
	}

	/** Sets the value of an entry; an unknown name creates an "object" entry. */
	public void setValue(String name, Object value) {
		DictionaryEntry entry = entries.get(name);
		if (entry == null) {
			addEntry(name, "object", false, false, false, null, value);
		} else {
			entry.setValue(value);
		}
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}
}
