/*
 * Converts between XML text and constants of an enum type for JAXB, using each constant's name as
 * its text in both directions. The enum class is read from the type argument a subclass gives in
 * its extends clause, so a subclass must extend this class directly with a concrete enum type.
 * Blank text and null values both map to null.
 */
package com.tordarel.server.worker.commons.persistent.jaxb;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jetel.util.string.UnicodeBlanks;

public abstract class GenericEnumAdapter<E extends Enum<E>> extends XmlAdapter<String, E> {

	@Override
	public E unmarshal(String value) throws Exception {
		if (UnicodeBlanks.isBlank(value)) {
			return null;
		}

		Class<E> enumClass = getEnumClass();
		try {
			return java.lang.Enum.valueOf(enumClass, value);
		} catch (IllegalArgumentException e) {
			// Valid names are listed sorted alphabetically, so constants B, A are reported as [A,
			// B].
			throw new XmlDeserializationException(String.format("Cannot convert value '%s' to enumerated constant. " +
					"Valid values are: %s", value, getValues(enumClass)));
		}
	}
	
	@SuppressWarnings("unchecked")
	protected Class<E> getEnumClass() {
		return (Class<E>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	private List<String> getValues(Class<E> enumClass) {
		E values[] = enumClass.getEnumConstants();
		String names[] = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			names[i] = values[i].name();
		}
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Override
	public String marshal(E e) throws Exception {
		return e == null ? null : e.name();
	}

}
