/*
 * Stand-in for the ETL engine's JsonObjectMapperHolder: the shared, configured Jackson mapper
 * (Java time types supported, dates as ISO text) and a writer made from it.
 */
package org.jetel.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public final class JsonObjectMapperHolder {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	private JsonObjectMapperHolder() {
	}

	public static ObjectMapper getObjectMapper() {
		return MAPPER;
	}

	public static ObjectWriter getObjectWriter() {
		return MAPPER.writer();
	}
}
