/*
 * Converts record metadata into the API Metadata shape: a string property map for the record and a
 * list of per-field maps. Query-based metadata carries its SQL query as a property instead of
 * fields. Delimiters are Java-escaped so control characters stay readable.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.Metadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.Defaults;
import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.QueryBasedDataRecordMetadata;

public class MetadataConverter {

	private static final Logger LOG = LogManager.getLogger(MetadataConverter.class);
	public static final String SQL_QUERY_PROPERTY = "sqlQuery";
	public static final String LOCATION_PROPERTY = "location";

	/**
	 * Returns an empty Metadata with no id when metadata is null. Returns null when conversion
	 * throws, and callers skip null results. location is added only when it is non-null.
	 */
	public static Metadata toMetadata(String metadataId, DataRecordMetadata metadata, String location) {
		Metadata result = new Metadata();
		if (metadata == null) {
			return result;
		}
		try {
			result.setId(metadataId);
			Map<String, String> properties = new LinkedHashMap<>();
			result.setProperties(properties);

			properties.put("name", metadata.getName());
			properties.put("label", metadata.getLabel());
			// escapeJava turns, for example, a tab delimiter into the two characters backslash and
			// t.
			properties.put("fieldDelimiter", StringEscapeUtils.escapeJava(metadata.getFieldDelimiter()));
			properties.put("recordDelimiter", StringEscapeUtils.escapeJava(metadata.getRecordDelimiter()));
			properties.put("type", metadata.getParsingType().name());
			if (location != null) {
				properties.put(LOCATION_PROPERTY, location);
			}
			List<Object> fields = new ArrayList<>();
			// Query-based metadata only gets its sqlQuery property, and its fields list stays
			// empty.
			if ((Object) metadata instanceof QueryBasedDataRecordMetadata) {
				QueryBasedDataRecordMetadata qbMetadata = (QueryBasedDataRecordMetadata) (Object) metadata;
				Properties params = qbMetadata.getParameters();
				String query = params.getProperty(SQL_QUERY_PROPERTY);
				result.getProperties().put(SQL_QUERY_PROPERTY, query);
			} else {
				// Each field becomes a map that always holds name and type. label, delimiter and
				// size are added only when present.
				for (DataFieldMetadata field : metadata.getFields()) {
					Map<String, Object> f = new HashMap<>();
					fields.add(f);
					f.put("name", field.getName());
					if (field.getLabel() != null) {
						f.put("label", field.getLabel());
					}
					String[] delimiters = field.getDelimiters(true);
					if (delimiters != null) {
						// A field with several delimiters gets them escaped one by one and joined
						// with the formatter's delimiter separator.
						String strDelims = Arrays.asList(delimiters).stream()
							.map(d -> StringEscapeUtils.escapeJava(d))
							.collect(Collectors.joining(Defaults.DataFormatter.DELIMITER_DELIMITERS));
						f.put("delimiter", strDelims);
					}
					// A size of zero or less is left out of the field map.
					if (field.getSize() > 0) {
						f.put("size", String.valueOf(field.getSize()));
					}
					String type = describeFieldType(field);
					f.put("type", type);
				}
			}
			result.setFields(fields);
			return result;
		} catch (Exception e) {
			LOG.warn("Unable to populate metadata: " + metadataId, e);
		}
		return null;
	}

	/**
	 * A list container gives "list[T]" and a map container gives "map[string, T]", where T is the
	 * field type's string form. Any other case returns the plain type name.
	 */
	private static String describeFieldType(DataFieldMetadata field) {
		DataFieldType fieldType = field.getDataType();
		DataFieldContainerType containerType = field.getContainerType();
		if (containerType != null) {
			if (containerType == DataFieldContainerType.LIST) {
				return MessageFormat.format("list[{0}]", fieldType);
			} else if (containerType == DataFieldContainerType.MAP) {
				return MessageFormat.format("map[string, {0}]", fieldType);
			}
		}
		return fieldType.getName();
	}

}
