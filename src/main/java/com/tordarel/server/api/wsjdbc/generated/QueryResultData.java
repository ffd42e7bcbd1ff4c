package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One batch of rows together with a flag saying whether more follow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryResultData", propOrder = { "noMoreData", "rows" })
public class QueryResultData {

	// Boxed, so it can be null when the flag was absent, and isNoMoreData can then return null;
	// callers must handle that before unboxing.
	protected Boolean noMoreData;
	protected List<ResultRow> rows;

	/**
	 * Gets the value of the noMoreData property. True if there is no additional data, false otherwise.
	 * 
	 */
	public Boolean isNoMoreData() {
		return noMoreData;
	}

	/**
	 * Sets the value of the noMoreData property.
	 * 
	 */
	public void setNoMoreData(Boolean value) {
		this.noMoreData = value;
	}

	/**
	 * Gets the value of the rows property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the rows
	 * property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRows().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ResultRow }
	 * 
	 */
	public List<ResultRow> getRows() {
		// Created on first access, so a missing rows element reads as an empty list; additions go
		// straight into this object.
		if (rows == null) {
			rows = new ArrayList<ResultRow>();
		}
		return this.rows;
	}

}
