/*
 * Four constants whose XML and string form is exactly the constant name. value and fromValue
 * convert between a constant and that text.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of an asynchronous connection validation.
 */
@XmlType(name = "ValidateConnectionOperationStatus")
@XmlEnum
public enum ValidateConnectionOperationStatus {

    OK,
    ERROR,
    TIMEOUT,
    ABORTED;

    public String value() {
        return name();
    }

    /**
     * valueOf is exact and case-sensitive: fromValue("ERROR") returns ERROR, while "error" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static ValidateConnectionOperationStatus fromValue(String v) {
        return valueOf(v);
    }

}
