/*
 * A single key/value pair, written as a key element followed by a value element. WSProperties
 * holds a list of these.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One key/value property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WSProperty", propOrder = {
    "key",
    "value"
})
public class WSProperty {

    @XmlElement(required = true)
    protected String key;
    // Not required, unlike key, so a property can arrive without a value and getValue then returns
    // null.
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
