/*
 * JAXB root element GetDatabaseMetadataStaticInfoResponse that wraps one
 * DatabaseMetadataStaticInfo value under the element staticInfo, set and read through a single
 * accessor pair.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "staticInfo" })
@XmlRootElement(name = "GetDatabaseMetadataStaticInfoResponse")
public class GetDatabaseMetadataStaticInfoResponse {

	// required = true makes the element mandatory in the generated schema, but the setter still
	// accepts null.
	@XmlElement(required = true)
	protected DatabaseMetadataStaticInfo staticInfo;

	/**
	 * Gets the value of the staticInfo property.
	 */
	public DatabaseMetadataStaticInfo getStaticInfo() {
		return staticInfo;
	}

	/**
	 * Sets the value of the staticInfo property.
	 */
	public void setStaticInfo(DatabaseMetadataStaticInfo value) {
		this.staticInfo = value;
	}

}
