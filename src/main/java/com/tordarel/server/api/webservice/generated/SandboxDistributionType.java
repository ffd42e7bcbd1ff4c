package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SandboxDistributionType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <simpleType name="SandboxDistributionType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="shared"/>
 *     <enumeration value="local"/>
 *     <enumeration value="partitioned"/>
 *     <enumeration value="library"/>
 *     <enumeration value="workspace"/>
 *   </restriction>
 * </simpleType>
 * }</pre>
 * 
 */
@XmlType(name = "SandboxDistributionType")
@XmlEnum
public enum SandboxDistributionType {

    /**
     * The XML values are lower case while the constant names are upper case; XmlEnumValue maps
     * between them.
     */
    @XmlEnumValue("shared")
    SHARED("shared"),
    @XmlEnumValue("local")
    LOCAL("local"),
    @XmlEnumValue("partitioned")
    PARTITIONED("partitioned"),
    @XmlEnumValue("library")
    LIBRARY("library"),
    @XmlEnumValue("workspace")
    WORKSPACE("workspace");
    /**
     * Holds the XML value, which can differ from name(); for example LOCAL has the value "local".
     */
    private final String value;

    SandboxDistributionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A linear search over the five constants, comparing values with equals, so the match is
     * case-sensitive.
     */
    public static SandboxDistributionType fromValue(String v) {
        for (SandboxDistributionType c: SandboxDistributionType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for any string with no match; a null argument also ends here, because
        // equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}
