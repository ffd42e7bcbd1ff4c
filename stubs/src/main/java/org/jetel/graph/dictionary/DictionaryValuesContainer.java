// Stand-in for the ETL engine's serialisable snapshot of dictionary values, handed between the server, a run and its
// history.
package org.jetel.graph.dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DictionaryValuesContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> content = new LinkedHashMap<>();
	private final LinkedHashMap<String, Boolean> persistable = new LinkedHashMap<>();

	public DictionaryValuesContainer() {
	}

	public static DictionaryValuesContainer fromMap(Map<String, Object> values) {
		DictionaryValuesContainer container = new DictionaryValuesContainer();
		if (values != null) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				container.setValue(e.getKey(), e.getValue());
			}
		}
		return container;
	}

	/** The values of the entries of a dictionary chosen by their input/output flags. */
	public static DictionaryValuesContainer getDictionaryValuesContainer(Dictionary dictionary, boolean input, boolean output, boolean internal) {
		DictionaryValuesContainer container = new DictionaryValuesContainer();
		if (dictionary != null) {
			for (String key : dictionary.getKeys()) {
				Dictionary.DictionaryEntry entry = dictionary.getEntry(key);
				if (accepts(entry, input, output, internal)) {
					container.content.put(key, entry.getValue());
					container.persistable.put(key, entry.getType().isPersistable());
				}
			}
		}
		return container;
	}

	/** The values of a container whose entries the dictionary declares with the chosen flags. */
	public static DictionaryValuesContainer filterDictionaryEntries(DictionaryValuesContainer values, Dictionary dictionary, boolean input,
			boolean output, boolean internal) {
		DictionaryValuesContainer result = new DictionaryValuesContainer();
		if (values == null) {
			return result;
		}
		for (Map.Entry<String, Object> e : values.content.entrySet()) {
			Dictionary.DictionaryEntry entry = dictionary == null ? null : dictionary.getEntry(e.getKey());
			if (entry != null && accepts(entry, input, output, internal)) {
				result.content.put(e.getKey(), e.getValue());
				result.persistable.put(e.getKey(), values.isPersistable(e.getKey()));
			}
		}
		return result;
	}

	private static boolean accepts(Dictionary.DictionaryEntry entry, boolean input, boolean output, boolean internal) {
		boolean isInternal = !entry.isInput() && !entry.isOutput();
		return (input && entry.isInput()) || (output && entry.isOutput()) || (internal && isInternal);
	}

	/** Puts the values into the engine dictionary of a graph about to run. */
	public static void chargeEngineDictionary(DictionaryValuesContainer values, Dictionary dictionary) {
		if (values == null || dictionary == null) {
			return;
		}
		for (Map.Entry<String, Object> e : values.content.entrySet()) {
			dictionary.setValue(e.getKey(), e.getValue());
		}
	}

	public Map<String, Object> getContent() {
		return Collections.unmodifiableMap(content);
	}

	public Set<String> getKeys() {
		return Collections.unmodifiableSet(content.keySet());
	}

	public Object getValue(String key) {
		return content.get(key);
	}

	public void setValue(String key, Object value) {
		content.put(key, value);
		persistable.put(key, value == null || value instanceof Serializable);
	}

	public void setValue(String key, Serializable value) {
		setValue(key, (Object) value);
	}

	public boolean isPersistable(String key) {
		return Boolean.TRUE.equals(persistable.getOrDefault(key, Boolean.TRUE));
	}

	/** True when some value cannot be stored (its type is not persistable or it is not serialisable). */
	public boolean hasNonPersistableKeys() {
		for (String key : content.keySet()) {
			if (!isPersistable(key) || !isSerializable(content.get(key))) {
				return true;
			}
		}
		return false;
	}

	/** Drops the values that cannot be serialised. */
	public void removeNonSerializable() {
		for (Iterator<Map.Entry<String, Object>> it = content.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			if (!isSerializable(e.getValue())) {
				persistable.remove(e.getKey());
				it.remove();
			}
		}
	}

	private static boolean isSerializable(Object value) {
		if (value == null) {
			return true;
		}
		if (!(value instanceof Serializable)) {
			return false;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
			out.writeObject(value);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Adds (or replaces) the values of another container. */
	public void merge(DictionaryValuesContainer other) {
		if (other != null) {
			content.putAll(other.content);
			persistable.putAll(other.persistable);
		}
	}

	public DictionaryValuesContainer duplicate() {
		DictionaryValuesContainer copy = new DictionaryValuesContainer();
		copy.merge(this);
		return copy;
	}

	public boolean isEmpty() {
		return content.isEmpty();
	}

	/** @param showValues whether to list the values or only the keys */
	public String toString(boolean showValues) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> e : content.entrySet()) {
			text.append(e.getKey());
			if (showValues) {
				text.append('=').append(e.getValue());
			}
			text.append('\n');
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return toString(true);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DictionaryValuesContainer && Objects.equals(content, ((DictionaryValuesContainer) o).content);
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}
}
