package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * One value of a result row or of a query parameter; date, time and timestamp values travel as DateDataField.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataField", propOrder = {
    "value"
})
@XmlSeeAlso({
    // Registers the subclass with the JAXB context, so a DateDataField held where DataField is
    // declared is written with its xsi:type.
    DateDataField.class
})
public class DataField {

    // Declared as Object, so each value carries its runtime type on the wire.
    protected Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
