/*
 * Stand-in for the ETL engine's WExcelSource: a data source read from a sheet of a spreadsheet
 * file, starting at a first cell, with or without a header row.
 */
package org.jetel.wrangler.job.model.source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.wrangler.job.model.exception.SourceConversionException;

@XmlRootElement(name = "ExcelSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class WExcelSource extends WFileSource {

	private static final long serialVersionUID = 1L;

	private static final Pattern SHEET = Pattern.compile("<(?:\\w+:)?sheet\\b[^>]*?\\bname=\"([^\"]*)\"");

	@XmlAttribute
	private String sheet;
	@XmlAttribute
	private String firstCell;
	@XmlAttribute
	private Boolean headerPresent;
	@XmlElement(name = "sheetName")
	private List<String> sheetNames = new ArrayList<>();

	WExcelSource() {
	}

	public WExcelSource(String name, String filePath) {
		super(name, filePath);
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}

	public String getFirstCell() {
		return firstCell;
	}

	public void setFirstCell(String firstCell) {
		this.firstCell = firstCell;
	}

	public Boolean isHeaderPresent() {
		return headerPresent;
	}

	public void setHeaderPresent(Boolean headerPresent) {
		this.headerPresent = headerPresent;
	}

	public List<String> getSheetNames() {
		return sheetNames;
	}

	public void setSheetNames(List<String> sheetNames) {
		this.sheetNames = sheetNames != null ? new ArrayList<>(sheetNames) : new ArrayList<>();
	}

	/**
	 * Reads the names of the sheets from the file (an Office Open XML workbook, .xlsx), resolved
	 * against the context URL.
	 */
	public void loadSheetNames(URL contextUrl) {
		List<String> names = new ArrayList<>();
		try (InputStream in = FileUtils.getInputStream(contextUrl, getRawFilePath());
				ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if ("xl/workbook.xml".equals(entry.getName())) {
					Matcher m = SHEET.matcher(IOUtils.toString(zip, "UTF-8"));
					while (m.find()) {
						names.add(StringEscapeUtils.unescapeXml(m.group(1)));
					}
					break;
				}
			}
		} catch (IOException e) {
			throw new SourceConversionException("Cannot read sheet names of " + getRawFilePath(), e);
		}
		if (names.isEmpty()) {
			throw new SourceConversionException("No sheets found in " + getRawFilePath() + "; only .xlsx workbooks are read");
		}
		sheetNames = names;
	}

	@Override
	public Integer parametersHash() {
		return Objects.hash("excel", getRawFilePath(), sheet, firstCell, headerPresent);
	}
}
