/*
 * Enum of two result-set properties, fetchSize and fetchDirection, each paired with the XML string
 * used for it.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "QueryResultProperty")
@XmlEnum
public enum QueryResultProperty {

	@XmlEnumValue("fetchSize")
	FETCH_SIZE("fetchSize"), @XmlEnumValue("fetchDirection")
	FETCH_DIRECTION("fetchDirection");

	private final String value;

	QueryResultProperty(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant whose string equals v exactly; a null, unknown or differently cased
	 * input throws IllegalArgumentException with v as its message.
	 */
	public static QueryResultProperty fromValue(String v) {
		for (QueryResultProperty c : QueryResultProperty.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
