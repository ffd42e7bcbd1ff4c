// Stand-in for the ETL engine's settings of a text parser.
package org.jetel.data.parser;

import org.jetel.metadata.DataRecordMetadata;

public class TextParserConfiguration {

	private DataRecordMetadata metadata;
	private String charset = "UTF-8";
	private boolean verbose;

	public TextParserConfiguration() {
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset == null ? "UTF-8" : charset;
	}

	/** Whether parse errors name the record and field. */
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}
