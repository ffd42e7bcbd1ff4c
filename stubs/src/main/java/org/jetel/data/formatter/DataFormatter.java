// Stand-in for the ETL engine's writer of records as delimited (or fixed-length) text, laid out as the metadata says.
package org.jetel.data.formatter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordParsingType;

public class DataFormatter {

	private final Charset charset;
	private DataRecordMetadata metadata;
	private WritableByteChannel target;
	private final StringBuilder pending = new StringBuilder();

	public DataFormatter(String charset) {
		this.charset = Charset.forName(charset == null ? "UTF-8" : charset);
	}

	public void init(DataRecordMetadata metadata) throws IOException {
		if (metadata == null) {
			throw new IOException("Data formatter has no metadata");
		}
		this.metadata = metadata;
	}

	public void setDataTarget(WritableByteChannel target) throws IOException {
		this.target = target;
	}

	public int write(DataRecord record) throws IOException {
		int start = pending.length();
		boolean fixed = metadata.getParsingType() == DataRecordParsingType.FIXEDLEN;
		for (int i = 0; i < metadata.getNumFields(); i++) {
			DataFieldMetadata fieldMetadata = metadata.getField(i);
			DataField field = record.getField(i);
			String text = field.isNull() ? "" : field.toString();
			if (fixed) {
				int size = fieldMetadata.getSize();
				text = text.length() > size ? text.substring(0, size) : String.format("%-" + Math.max(1, size) + "s", text).substring(0, Math.max(0, size));
				pending.append(text);
			} else {
				if (metadata.isQuotedStrings()) {
					char quote = metadata.getQuoteChar() == null ? '"' : metadata.getQuoteChar();
					text = quote + text.replace(String.valueOf(quote), "" + quote + quote) + quote;
				}
				pending.append(text);
				if (i < metadata.getNumFields() - 1) {
					String[] delimiters = fieldMetadata.getDelimiters(false);
					pending.append(delimiters == null ? "," : delimiters[0]);
				}
			}
		}
		String[] recordDelimiters = metadata.getRecordDelimiters();
		pending.append(recordDelimiters == null ? "\n" : recordDelimiters[0]);
		return pending.length() - start;
	}

	public void flush() throws IOException {
		if (target == null) {
			throw new IOException("Data formatter has no target");
		}
		ByteBuffer bytes = charset.encode(pending.toString());
		pending.setLength(0);
		while (bytes.hasRemaining()) {
			target.write(bytes);
		}
	}

	public void close() throws IOException {
		flush();
		target.close();
	}
}
