/*
 * Stand-in for the ETL engine's JsonUtils: JSON to objects and maps to JSON, with Jackson.
 */
package org.jetel.util.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public final class JsonUtils {

	private JsonUtils() {
	}

	private static ObjectMapper mapper() {
		return JsonObjectMapperHolder.getObjectMapper();
	}

	private static ObjectReader lenientReader(Class<?> type) {
		return mapper().readerFor(type).without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	/** The object of the type read from the JSON text; unknown properties are an error. */
	public static <T> T fromJson(String json, Class<T> type) throws IOException {
		return mapper().readerFor(type).with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(json);
	}

	/** The object of the type read from the JSON text; properties the type lacks are skipped. */
	public static <T> T fromJsonIgnoreUnknownProperties(String json, Class<T> type) throws IOException {
		return lenientReader(type).readValue(json);
	}

	/** The object of the type read from the JSON stream; properties the type lacks are skipped. */
	public static <T> T fromJsonIgnoreUnknownProperties(InputStream json, Class<T> type) throws IOException {
		return lenientReader(type).readValue(json);
	}

	/** The map as a JSON object. */
	public static String generateJson(Map<String, ?> map) throws JsonProcessingException {
		return mapper().writeValueAsString(map);
	}
}
