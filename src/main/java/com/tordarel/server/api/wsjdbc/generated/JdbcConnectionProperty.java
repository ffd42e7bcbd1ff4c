/*
 * Enum of three connection properties, each tied to a fixed XML string that value() returns and
 * fromValue() maps back to the constant.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "JdbcConnectionProperty")
@XmlEnum
public enum JdbcConnectionProperty {

	@XmlEnumValue("autoCommit")
	AUTO_COMMIT("autoCommit"), @XmlEnumValue("readOnly")
	READ_ONLY("readOnly"), @XmlEnumValue("catalog")
	CATALOG("catalog");

	private final String value;

	JdbcConnectionProperty(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Scans the three constants and compares with case-sensitive equals, so a null or unknown
	 * string such as "AutoCommit" throws IllegalArgumentException.
	 */
	public static JdbcConnectionProperty fromValue(String v) {
		for (JdbcConnectionProperty c : JdbcConnectionProperty.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
