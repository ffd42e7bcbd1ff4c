// Stand-in for the ETL engine's view of edge debug data: the records from a start record, up to a count, that pass a
// filter, with only the selected fields, as edge debug data again. The filter understands
// comparisons of fields with literals ($field == "x", $in.0.amount >= 10, ...) joined by && and ||.
package org.jetel.graph;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;

public class DebugDataStream extends InputStream {

	/**
	 * The filter accepts only comparisons of one field with a literal, joined by && and || with no
	 * parentheses. The split on || is done first, so && binds tighter. The engine instead
	 * evaluates the filter as a full CTL expression.
	 */
	private static final Pattern COMPARISON = Pattern
			.compile("\\s*\\$(?:in\\.\\d+\\.)?(\\w+)\\s*(==|!=|<=|>=|<|>)\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|-?\\d+(?:\\.\\d+)?|true|false|null)\\s*");

	private final DataInputStream source;
	private final long startRecord;
	private final long recordCount;
	private final String filterExpression;
	private final List<String> fieldSelection;
	private DataRecord inputRecord;
	private DataRecord outputRecord;
	private List<List<Object[]>> filter;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);
	private byte[] pending = new byte[0];
	private int position;
	private long index;
	private long written;
	private boolean finished;

	public DebugDataStream(InputStream source, long startRecord, long recordCount, String filterExpression, String[] fieldSelection) {
		this(source, startRecord, recordCount, filterExpression, fieldSelection == null ? null : Arrays.asList(fieldSelection));
	}

	public DebugDataStream(InputStream source, long startRecord, long recordCount, String filterExpression, Collection<String> fieldSelection) {
		this.source = new DataInputStream(source);
		this.startRecord = Math.max(0, startRecord);
		this.recordCount = recordCount;
		this.filterExpression = filterExpression == null || filterExpression.trim().isEmpty() ? null : filterExpression.trim();
		this.fieldSelection = fieldSelection == null || fieldSelection.isEmpty() ? null : new ArrayList<>(fieldSelection);
	}

	/** Reads the source header and prepares the output header. */
	public void init() throws IOException {
		DataRecordMetadata metadata = EdgeDebugFormat.readHeader(source);
		DataRecordMetadata outputMetadata = metadata;
		if (fieldSelection != null) {
			outputMetadata = new DataRecordMetadata(metadata.getName(), metadata.getParsingType());
			outputMetadata.setFieldDelimiter(metadata.getFieldDelimiter());
			outputMetadata.setRecordDelimiter(metadata.getRecordDelimiter());
			for (String name : fieldSelection) {
				DataFieldMetadata field = metadata.getField(name);
				if (field == null) {
					throw new IOException("Unknown field " + name + " in field selection");
				}
				outputMetadata.addField(field.duplicate());
			}
		}
		inputRecord = DataRecordFactory.newRecord(metadata);
		outputRecord = DataRecordFactory.newRecord(outputMetadata);
		filter = filterExpression == null ? null : parseFilter(filterExpression, metadata);
		EdgeDebugFormat.writeHeader(out, outputMetadata);
		swap();
	}

	private void swap() throws IOException {
		out.flush();
		pending = buffer.toByteArray();
		buffer.reset();
		position = 0;
	}

	private boolean fetch() throws IOException {
		while (!finished) {
			if (recordCount > 0 && written >= recordCount) {
				break;
			}
			byte[] bytes = EdgeDebugFormat.readRawRecord(source);
			if (bytes == null) {
				break;
			}
			long current = index++;
			if (current < startRecord) {
				continue;
			}
			EdgeDebugFormat.fill(inputRecord, bytes);
			if (filter != null && !matches(inputRecord)) {
				continue;
			}
			if (fieldSelection == null) {
				EdgeDebugFormat.writeRawRecord(out, bytes);
			} else {
				for (int i = 0; i < fieldSelection.size(); i++) {
					outputRecord.getField(i).setValue(inputRecord.getField(fieldSelection.get(i)));
				}
				EdgeDebugFormat.writeRecord(out, outputRecord);
			}
			written++;
			swap();
			return true;
		}
		if (!finished) {
			finished = true;
			EdgeDebugFormat.writeEnd(out);
			swap();
			return true;
		}
		return false;
	}

	@Override
	public int read() throws IOException {
		if (inputRecord == null) {
			throw new IOException("Debug data stream is not initialised");
		}
		while (position >= pending.length) {
			if (!fetch()) {
				return -1;
			}
		}
		return pending[position++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int first = read();
		if (first < 0) {
			return -1;
		}
		b[off] = (byte) first;
		int n = Math.min(len - 1, pending.length - position);
		System.arraycopy(pending, position, b, off + 1, n);
		position += n;
		return n + 1;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	// --- filter: disjunction of conjunctions of comparisons {field index, operator, literal} ---

	private static List<List<Object[]>> parseFilter(String expression, DataRecordMetadata metadata) {
		List<List<Object[]>> disjunction = new ArrayList<>();
		for (String orPart : expression.split("\\|\\|")) {
			List<Object[]> conjunction = new ArrayList<>();
			for (String andPart : orPart.split("&&")) {
				Matcher m = COMPARISON.matcher(andPart);
				if (!m.matches()) {
					throw new JetelRuntimeException("Unsupported filter expression: " + andPart.trim());
				}
				int field = metadata.getFieldPosition(m.group(1));
				if (field < 0) {
					throw new JetelRuntimeException("Unknown field in filter expression: " + m.group(1));
				}
				conjunction.add(new Object[] { field, m.group(2), literal(m.group(3)) });
			}
			disjunction.add(conjunction);
		}
		return disjunction;
	}

	private static Object literal(String text) {
		if (text.startsWith("\"") || text.startsWith("'")) {
			return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		if ("true".equals(text) || "false".equals(text)) {
			return Boolean.valueOf(text);
		}
		if ("null".equals(text)) {
			return null;
		}
		return new BigDecimal(text);
	}

	private boolean matches(DataRecord record) {
		for (List<Object[]> conjunction : filter) {
			boolean all = true;
			for (Object[] comparison : conjunction) {
				if (!compare(record.getField((Integer) comparison[0]).getValue(), (String) comparison[1], comparison[2])) {
					all = false;
					break;
				}
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean compare(Object value, String operator, Object literal) {
		if (value == null || literal == null) {
			boolean equal = value == literal;
			return "==".equals(operator) ? equal : "!=".equals(operator) && !equal;
		}
		int result;
		if (literal instanceof BigDecimal && value instanceof Number) {
			result = new BigDecimal(value.toString()).compareTo((BigDecimal) literal);
		} else if (literal instanceof Boolean) {
			result = Boolean.valueOf(value.toString()).compareTo((Boolean) literal);
		} else if (value instanceof Comparable && literal.getClass().isInstance(value)) {
			result = ((Comparable) value).compareTo(literal);
		} else {
			result = value.toString().compareTo(literal.toString());
		}
		switch (operator) {
		case "==":
			return result == 0;
		case "!=":
			return result != 0;
		case "<":
			return result < 0;
		case "<=":
			return result <= 0;
		case ">":
			return result > 0;
		default:
			return result >= 0;
		}
	}
}
