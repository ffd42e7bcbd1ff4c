/*
 * Stand-in for the ETL engine's WCSVTarget: a data target written as a delimited text (CSV) file.
 */
package org.jetel.wrangler.job.model.target;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CSVTarget")
@XmlAccessorType(XmlAccessType.FIELD)
public class WCSVTarget extends WFileTarget {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String encoding;
	@XmlAttribute
	private String fieldDelimiter;
	@XmlAttribute
	private String recordDelimiter;
	@XmlAttribute
	private String quoteChar;
	@XmlAttribute
	private Boolean writeHeader;

	WCSVTarget() {
	}

	public WCSVTarget(String name, String outputFilePath, Boolean append) {
		super(name, outputFilePath, append);
	}

	@Override
	public String getFileTypeLabel() {
		return "CSV";
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public Character getQuoteChar() {
		return quoteChar == null || quoteChar.isEmpty() ? null : quoteChar.charAt(0);
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar == null ? null : quoteChar.toString();
	}

	public Boolean isWriteHeader() {
		return writeHeader;
	}

	public void setWriteHeader(Boolean writeHeader) {
		this.writeHeader = writeHeader;
	}
}
