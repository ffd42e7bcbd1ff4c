/*
 * Turns record metadata and error codes into JSON strings, using one shared Jackson ObjectMapper.
 * toJson builds a tree through metadataToNode, which maps each field to a column array and then
 * adds the delimiter and quote settings. errorJson wraps a code and optional parameters under an
 * error object. Jackson write failures are rethrown as an unchecked JetelRuntimeException.
 */
package com.tordarel.server.dataservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataFieldFormatType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;

public class DataServiceJsonWriter {
    public static final String MAX_SIZE_EXCEEDED = "MAX_SIZE_EXCEEDED";
    /**
     * JSON property names: COLUMNS through QUOTE_CHARACTER key the metadata tree, and ERROR, CODE
     * and PARAMS key the error tree.
     */
    public static final String COLUMNS = "columns";
    public static final String FORMAT = "format";
    public static final String FIELD_DELIMITER = "fieldDelimiter";
    public static final String RECORD_DELIMITER = "recordDelimiter";
    public static final String QUOTE_CHARACTER = "quoteCharacter";
    public static final String ERROR = "error";
    public static final String CODE = "code";
    public static final String PARAMS = "params";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String toJson(DataRecordMetadata metadata) {
        try {
            return MAPPER.writer().writeValueAsString(metadataToNode(metadata));
        } catch (IOException e) {
            throw new JetelRuntimeException(e);
        }
    }

    /**
     * Produces {"error":{"code":...,"params":[...]}}, and leaves the params array out when no
     * parameters are passed, so errorJson("X") gives {"error":{"code":"X"}}.
     */
    public String errorJson(String code, String... params) {
        ObjectNode root = MAPPER.createObjectNode();
        ObjectNode error = root.putObject(ERROR);
        error.put(CODE, code);

        if (params != null && params.length > 0) {
            ArrayNode paramsArray = error.putArray(PARAMS);
            for (String p : params) {
                paramsArray.add(p);
            }
        }
        try {
            return MAPPER.writer().writeValueAsString(root);
        } catch (IOException e) {
            throw new JetelRuntimeException(e);
        }
    }

    /**
     * Each column is an array that starts with the field's label or name. STRING fields add
     * nothing more and other non-date types add their type name. A date adds "DATE" and a
     * {"format": ...} object only when its format is Java or Joda style and has none of the
     * symbols checked below; otherwise only the name is written.
     */
    private ObjectNode metadataToNode(DataRecordMetadata metadata) {
        ObjectNode root = MAPPER.createObjectNode();
        // Per-field delimiters are used when the record declares no field delimiter of its own;
        // the set drops duplicates and has no fixed order.
        Set<String> usedDelimiters = new HashSet<>();

        ArrayNode columns = root.putArray(COLUMNS);
        for (DataFieldMetadata field : metadata.getFields()) {
            if (field.getDelimiter() != null) {
                usedDelimiters.add(field.getDelimiter());
            }

            ArrayNode column = columns.addArray();
            column.add(field.getLabelOrName());

            if (field.getDataType() == DataFieldType.DATE) {
                DataFieldFormatType dateFormatType = DataFieldFormatType.getFormatType(field.getFormatStr());
                String dateFormat = field.getFormat(dateFormatType);
                switch (dateFormatType) {
                case JAVA:
                case JODA:
                    if (!hasFormatSymbols(dateFormat)) {
                        column.add(field.getDataType().toString());
                        ObjectNode formatSpecification = column.addObject();
                        formatSpecification.put(FORMAT, dateFormat);
                    }
                    break;
                }
            } else if (DataFieldType.STRING != field.getDataType()) {
                column.add(field.getDataType().toString());
            }
        }

        ArrayNode fieldDelimiter = root.putArray(FIELD_DELIMITER);
        if (metadata.isSpecifiedFieldDelimiter()) {
            for (String delimiter : metadata.getFieldDelimiters()) {
                fieldDelimiter.add(delimiter);
            }
        } else {
            for (String delimiter : usedDelimiters) {
                fieldDelimiter.add(delimiter);
            }
        }

        if (metadata.isSpecifiedRecordDelimiter()) {
            // Only the first record delimiter is written, and it is written as a single string,
            // not as an array.
            root.put(RECORD_DELIMITER, metadata.getRecordDelimiters()[0]);
        }

        if (metadata.isQuotedStrings()) {
            if (metadata.getQuoteChar() != null) {
                root.put(QUOTE_CHARACTER, metadata.getQuoteChar().toString());
            } else {
                // Quoted strings that have no explicit quote character fall back to a double
                // quote.
                root.put(QUOTE_CHARACTER, "\"");
            }
        }

        return root;
    }

    private static final Pattern FORMAT_SYMBOLS_PATTERN = Pattern.compile("[WFuzZCx]");

    /**
     * Literals are removed before the search: "yyyy-MM-dd'T'HH:mm" becomes "yyyy-MM-ddHH:mm" and
     * has no W, F, u, z, Z, C or x, so the function returns false, while "yyyy-MM-dd HH:mm z"
     * returns true.
     */
    private boolean hasFormatSymbols(String format) {
        // deleting escaped apostrophe first, and then deleting all text inside the quotes including the quotes
        format = format.replaceAll("''", "").replaceAll("'[^']*'", "");
        return FORMAT_SYMBOLS_PATTERN.matcher(format).find();
    }

}
