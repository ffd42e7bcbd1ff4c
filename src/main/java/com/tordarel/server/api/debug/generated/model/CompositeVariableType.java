/*
 * Lists the five kinds of composite variable; value and fromValue convert through the constant
 * name, so fromValue(RECORD.value()) returns RECORD.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of a composite variable.
 */
@XmlType(name = "CompositeVariableType")
@XmlEnum
public enum CompositeVariableType {

    RECORD,
    LIST,
    MAP,
    MAP_ENTRY,
    VARIANT;

    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for a name that matches no constant and
     * NullPointerException for null.
     */
    public static CompositeVariableType fromValue(String v) {
        return valueOf(v);
    }

}
