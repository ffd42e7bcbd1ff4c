/*
 * Stand-in for the ETL engine's WExcelTarget: a data target written to a sheet of a spreadsheet.
 */
package org.jetel.wrangler.job.model.target;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExcelTarget")
@XmlAccessorType(XmlAccessType.FIELD)
public class WExcelTarget extends WFileTarget {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String sheetName;

	WExcelTarget() {
	}

	public WExcelTarget(String name, String outputFilePath, Boolean append) {
		super(name, outputFilePath, append);
	}

	@Override
	public String getFileTypeLabel() {
		return "Excel";
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
