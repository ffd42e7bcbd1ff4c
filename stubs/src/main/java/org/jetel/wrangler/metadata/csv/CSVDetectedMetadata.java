/*
 * Stand-in for the ETL engine's CSVDetectedMetadata: the detected layout of a delimited text
 * file: its character set, field delimiter and quote character.
 */
package org.jetel.wrangler.metadata.csv;

import org.jetel.wrangler.metadata.DetectedMetadata;

public class CSVDetectedMetadata extends DetectedMetadata {

	private static final long serialVersionUID = 1L;

	private final String charset;
	private final Character fieldDelimiter;
	private final Character quoteChar;

	public CSVDetectedMetadata(boolean headerAvailable, String charset, Character fieldDelimiter, Character quoteChar) {
		super(headerAvailable);
		this.charset = charset;
		this.fieldDelimiter = fieldDelimiter;
		this.quoteChar = quoteChar;
	}

	public String getCharset() {
		return charset;
	}

	public Character getFieldDelimiter() {
		return fieldDelimiter;
	}

	public Character getQuoteChar() {
		return quoteChar;
	}
}
