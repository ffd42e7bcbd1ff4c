/*
 * Stand-in for the ETL engine's XLSDetectedMetadata: the detected layout of a spreadsheet: the
 * sheet holding the data and the names of all sheets.
 */
package org.jetel.wrangler.metadata.xls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetel.wrangler.metadata.DetectedMetadata;

public class XLSDetectedMetadata extends DetectedMetadata {

	private static final long serialVersionUID = 1L;

	private final String sheet;
	private final ArrayList<String> sheetNames;

	public XLSDetectedMetadata(boolean headerAvailable, String sheet, List<String> sheetNames) {
		super(headerAvailable);
		this.sheet = sheet;
		this.sheetNames = sheetNames != null ? new ArrayList<>(sheetNames) : new ArrayList<>();
	}

	public String getSheet() {
		return sheet;
	}

	public List<String> getSheetNames() {
		return Collections.unmodifiableList(sheetNames);
	}
}
