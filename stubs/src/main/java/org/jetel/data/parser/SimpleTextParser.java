// Stand-in for the ETL engine's text parser. Delimited records: fields end with the field's delimiter (or the record's
// field delimiters), the last with the record delimiter; a field may be quoted when the metadata
// says so. Fixed-length records: each field takes its size in characters.
package org.jetel.data.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordParsingType;

public class SimpleTextParser implements TextParser {

	private final TextParserConfiguration configuration;
	private DataRecordMetadata metadata;
	private BufferedReader reader;
	private long recordNumber;

	public SimpleTextParser(TextParserConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		metadata = configuration.getMetadata();
		if (metadata == null) {
			throw new ComponentNotReadyException("Text parser has no metadata");
		}
		if (metadata.getNumFields() == 0) {
			throw new ComponentNotReadyException("Metadata " + metadata.getName() + " has no fields");
		}
	}

	@Override
	public void setDataSource(InputStream source) throws IOException {
		reader = new BufferedReader(new InputStreamReader(source, Charset.forName(configuration.getCharset())));
		recordNumber = 0;
	}

	private String[] recordDelimiters() {
		String[] delimiters = metadata.getRecordDelimiters();
		return delimiters == null ? new String[] { "\n", "\r\n" } : delimiters;
	}

	@Override
	public DataRecord getNext(DataRecord record) throws JetelException {
		if (reader == null) {
			throw new JetelException("Text parser has no data source");
		}
		try {
			recordNumber++;
			if (metadata.getParsingType() == DataRecordParsingType.FIXEDLEN) {
				return parseFixed(record);
			}
			return parseDelimited(record);
		} catch (IOException e) {
			throw new JetelException("Record " + recordNumber + " cannot be read: " + e.getMessage(), e);
		}
	}

	private DataRecord parseFixed(DataRecord record) throws IOException, JetelException {
		for (int i = 0; i < metadata.getNumFields(); i++) {
			DataFieldMetadata field = metadata.getField(i);
			char[] chars = new char[Math.max(0, field.getSize())];
			int read = 0;
			while (read < chars.length) {
				int n = reader.read(chars, read, chars.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			if (read == 0 && i == 0) {
				return null;
			}
			setField(record, i, new String(chars, 0, read).trim());
		}
		skipDelimiter(recordDelimiters());
		return record;
	}

	private DataRecord parseDelimited(DataRecord record) throws IOException, JetelException {
		boolean quoted = metadata.isQuotedStrings();
		char quote = metadata.getQuoteChar() == null ? '"' : metadata.getQuoteChar();
		for (int i = 0; i < metadata.getNumFields(); i++) {
			boolean last = i == metadata.getNumFields() - 1;
			String[] delimiters = last ? recordDelimiters() : metadata.getField(i).getDelimiters(false);
			if (delimiters == null) {
				delimiters = new String[] { "," };
			}
			StringBuilder value = new StringBuilder();
			reader.mark(1);
			int first = reader.read();
			if (first < 0) {
				if (i == 0) {
					return null;
				}
				if (!last) {
					throw new JetelException(message(i, "unexpected end of data"));
				}
				setField(record, i, "");
				return record;
			}
			if (quoted && first == quote) {
				int c;
				while ((c = reader.read()) >= 0) {
					if (c == quote) {
						reader.mark(1);
						int next = reader.read();
						if (next == quote) {
							value.append(quote);
							continue;
						}
						if (next >= 0) {
							reader.reset();
						}
						break;
					}
					value.append((char) c);
				}
				if (!skipDelimiter(delimiters) && !last) {
					throw new JetelException(message(i, "missing delimiter after quoted value"));
				}
			} else {
				reader.reset();
				String ended = readUntil(value, delimiters);
				if (ended == null && !last) {
					throw new JetelException(message(i, "unexpected end of data"));
				}
			}
			setField(record, i, value.toString());
		}
		return record;
	}

	/** Reads into the buffer until one of the delimiters; returns it, or null at the end of data. */
	private String readUntil(StringBuilder value, String[] delimiters) throws IOException {
		int c;
		while ((c = reader.read()) >= 0) {
			value.append((char) c);
			for (String delimiter : delimiters) {
				if (!delimiter.isEmpty() && endsWith(value, delimiter)) {
					value.setLength(value.length() - delimiter.length());
					return delimiter;
				}
			}
		}
		return null;
	}

	private static boolean endsWith(StringBuilder value, String suffix) {
		int start = value.length() - suffix.length();
		if (start < 0) {
			return false;
		}
		for (int i = 0; i < suffix.length(); i++) {
			if (value.charAt(start + i) != suffix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private boolean skipDelimiter(String[] delimiters) throws IOException {
		int longest = 0;
		for (String delimiter : delimiters) {
			longest = Math.max(longest, delimiter.length());
		}
		reader.mark(Math.max(1, longest));
		char[] ahead = new char[longest];
		int read = reader.read(ahead, 0, longest);
		reader.reset();
		if (read <= 0) {
			return false;
		}
		String text = new String(ahead, 0, read);
		String best = null;
		for (String delimiter : delimiters) {
			if (text.startsWith(delimiter) && (best == null || delimiter.length() > best.length())) {
				best = delimiter;
			}
		}
		if (best == null) {
			return false;
		}
		reader.skip(best.length());
		return true;
	}

	private void setField(DataRecord record, int index, String text) throws JetelException {
		try {
			record.getField(index).setValue(text.isEmpty() && metadata.getField(index).isNullable() ? null : text);
		} catch (RuntimeException e) {
			throw new JetelException(message(index, "invalid value '" + text + "': " + e.getMessage()), e);
		}
	}

	private String message(int field, String problem) {
		if (!configuration.isVerbose()) {
			return problem;
		}
		return "Record " + recordNumber + ", field " + (field + 1) + " (" + metadata.getField(field).getName() + "): " + problem;
	}
}
