/*
 * Adds a time zone string to a simple variable; its element follows the inherited name, id, type,
 * value, null, format and locale elements.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Variable holding a date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateVariable", propOrder = {
    "timeZone"
})
public class DateVariable extends SimpleVariable {

    protected String timeZone;

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String value) {
        this.timeZone = value;
    }

}
