package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Severity of a classpath problem; the constants carry the names of the server-side severities.
 */
@XmlType(name = "ClasspathErrorSeverity")
@XmlEnum
public enum ClasspathErrorSeverity {

    ERROR,
    WARNING;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null.
     */
    public static ClasspathErrorSeverity fromValue(String v) {
        return valueOf(v);
    }

}
