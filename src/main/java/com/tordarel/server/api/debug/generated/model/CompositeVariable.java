/*
 * Binds a variable whose children are themselves Variable instances, so values nest to any depth
 * through the value array.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Variable made of child variables: a record, list, map, map entry or variant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompositeVariable", propOrder = {
    "compositeType",
    "value",
    "_null"
})
public class CompositeVariable extends Variable {

    // Marshalled as the constant's name in a string element and marked required in the schema.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected CompositeVariableType compositeType;
    // Children are kept as an array; getValue and setValue pass the same array reference, so
    // changing an element of it changes this object.
    protected Variable[] value;
    // Written as the element null, since null is a Java keyword; the flag is stored apart from
    // value, and isNull reads only the flag.
    @XmlElement(name = "null")
    protected boolean _null;

    public CompositeVariableType getCompositeType() {
        return compositeType;
    }

    public void setCompositeType(CompositeVariableType value) {
        this.compositeType = value;
    }

    public Variable[] getValue() {
        return value;
    }

    public void setValue(Variable[] value) {
        this.value = value;
    }

    public boolean isNull() {
        return _null;
    }

    public void setNull(boolean value) {
        this._null = value;
    }

}
