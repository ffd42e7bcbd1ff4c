/*
 * Stand-in for the ETL engine's DynamicValuesUtils: reads the list of dynamic enumeration values
 * that a data service endpoint returns as JSON, an array of {"value": ..., "label": ...} objects
 * or of plain values (which then serve as their own label).
 */
package org.jetel.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetel.dataservice.parameters.DynamicEnumValue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class DynamicValuesUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private DynamicValuesUtils() {
	}

	/**
	 * The values of the JSON array; an object holding the array under "values" is accepted too.
	 * Empty input gives an empty list; input that is not such JSON fails with an
	 * IllegalArgumentException.
	 */
	public static List<DynamicEnumValue> getListOfDynamicValuesFromJson(String json) {
		List<DynamicEnumValue> result = new ArrayList<>();
		if (json == null || json.trim().isEmpty()) {
			return result;
		}
		JsonNode root;
		try {
			root = MAPPER.readTree(json);
		} catch (IOException e) {
			throw new IllegalArgumentException("Dynamic values are not valid JSON: " + e.getMessage(), e);
		}
		if (root.isObject() && root.has("values")) {
			root = root.get("values");
		}
		if (!root.isArray()) {
			throw new IllegalArgumentException("Dynamic values must be a JSON array");
		}
		for (JsonNode item : root) {
			if (item.isObject()) {
				JsonNode value = item.get("value");
				JsonNode label = item.get("label");
				String valueText = value == null || value.isNull() ? null : value.asText();
				result.add(new DynamicEnumValue(valueText, label == null || label.isNull() ? valueText : label.asText()));
			} else {
				String valueText = item.isNull() ? null : item.asText();
				result.add(new DynamicEnumValue(valueText, valueText));
			}
		}
		return result;
	}
}
