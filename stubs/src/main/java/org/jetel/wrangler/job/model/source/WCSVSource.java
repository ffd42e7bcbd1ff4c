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
	private Character fieldDelimiter;
	@XmlAttribute
	private Character quoteChar;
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
		return fieldDelimiter;
	}

	public void setFieldDelimiter(Character fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public Character getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(Character quoteChar) {
		this.quoteChar = quoteChar;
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
