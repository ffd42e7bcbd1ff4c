/*
 * Binds a variable with one value plus its null flag, format and locale; the date and decimal
 * subclasses add their own details after these.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Variable holding a single value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SimpleVariable", propOrder = {
    "value",
    "_null",
    "format",
    "locale"
})
@XmlSeeAlso({
    // Registers the two subclasses with JAXB so they can stand where a SimpleVariable or Variable
    // is declared.
    DateVariable.class,
    DecimalVariable.class
})
public class SimpleVariable extends Variable {

    // Typed Object and mapped as anySimpleType, so any simple XML value fits; the getter returns
    // it untyped and the caller must check its class.
    @XmlSchemaType(name = "anySimpleType")
    protected Object value;
    // Written as the element null; the flag is stored apart from value, so a value and a true flag
    // can coexist, and isNull reports only the flag.
    @XmlElement(name = "null")
    protected boolean _null;
    protected String format;
    protected String locale;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return _null;
    }

    public void setNull(boolean value) {
        this._null = value;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
