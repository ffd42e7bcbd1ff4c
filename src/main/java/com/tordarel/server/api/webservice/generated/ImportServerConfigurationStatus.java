/*
 * Two-value outcome written to XML by constant name. Both value and fromValue go through name and
 * valueOf, so an unknown string throws IllegalArgumentException and null throws
 * NullPointerException.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of a server configuration import.
 */
@XmlType(name = "ImportServerConfigurationStatus")
@XmlEnum
public enum ImportServerConfigurationStatus {

    SUCCESS,
    FAILURE;

    public String value() {
        return name();
    }

    public static ImportServerConfigurationStatus fromValue(String v) {
        return valueOf(v);
    }

}
