/*
 * Stand-in for the ETL engine's WCSVSource: a data source read from a delimited text (CSV) file.
 */
package org.jetel.wrangler.job.model.source;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CSVSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class WCSVSource extends WFileSource {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String encoding;
	@XmlAttribute
	private String fieldDelimiter;
	@XmlAttribute
	private String quoteChar;
	@XmlAttribute
	private Integer skipSourceRows;

	WCSVSource() {
	}

	public WCSVSource(String name, String filePath) {
		super(name, filePath);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Character getFieldDelimiter() {
		return fieldDelimiter == null || fieldDelimiter.isEmpty() ? null : fieldDelimiter.charAt(0);
	}

	public void setFieldDelimiter(Character fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter == null ? null : fieldDelimiter.toString();
	}

	public Character getQuoteChar() {
		return quoteChar == null || quoteChar.isEmpty() ? null : quoteChar.charAt(0);
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar == null ? null : quoteChar.toString();
	}

	public Integer getSkipSourceRows() {
		return skipSourceRows;
	}

	public void setSkipSourceRows(Integer skipSourceRows) {
		this.skipSourceRows = skipSourceRows;
	}

	@Override
	public Integer parametersHash() {
		return Objects.hash("csv", getRawFilePath(), encoding, fieldDelimiter, quoteChar, skipSourceRows);
	}
}
