/*
 * Adds the length and scale of a decimal to a simple variable.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Variable holding a decimal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DecimalVariable", propOrder = {
    "length",
    "scale"
})
public class DecimalVariable extends SimpleVariable {

    // Both are Integer rather than int, so either can be null, and a null one is left out of the
    // marshalled XML instead of being written as 0.
    protected Integer length;
    protected Integer scale;

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer value) {
        this.length = value;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer value) {
        this.scale = value;
    }

}
