/*
 * Holds one CTL breakpoint as a JAXB bean bound by field, so the fields and not the getters are
 * marshalled, in the order given by propOrder.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CTL breakpoint: a line of a CTL source with an optional condition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Breakpoint", propOrder = {
    "path",
    "lineNumber",
    "enabled",
    "expression",
    "hitCount",
    "valueChange"
})
public class Breakpoint {

    // path is the only element marked required in the schema; the primitive fields can never be
    // absent and read 0 or false until set.
    @XmlElement(required = true)
    protected String path;
    protected int lineNumber;
    protected boolean enabled;
    protected String expression;
    // hitCount and valueChange are carried as given; nothing in this class reads, checks or
    // updates them.
    protected int hitCount;
    protected boolean valueChange;

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int value) {
        this.lineNumber = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String value) {
        this.expression = value;
    }

    public int getHitCount() {
        return hitCount;
    }

    public void setHitCount(int value) {
        this.hitCount = value;
    }

    public boolean isValueChange() {
        return valueChange;
    }

    public void setValueChange(boolean value) {
        this.valueChange = value;
    }

}
