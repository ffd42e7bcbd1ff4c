package com.tordarel.server.persistent.jaxb;

import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter for {@link TimeUnit} values (schedule intervals, health check ratio intervals),
 * written by name. Without it the JDK enum is bound as a type of no namespace, for which
 * {@link com.tordarel.server.utils.SchemaGenerator} can name no schema file.
 */
public class TimeUnitAdapter extends XmlAdapter<String, TimeUnit> {

	@Override
	public TimeUnit unmarshal(String value) {
		// Whitespace around the name is ignored, but the match is case-sensitive. For example, "
		// SECONDS " gives SECONDS, while "seconds" throws IllegalArgumentException.
		return value == null ? null : TimeUnit.valueOf(value.trim());
	}

	@Override
	public String marshal(TimeUnit value) {
		return value == null ? null : value.name();
	}
}
