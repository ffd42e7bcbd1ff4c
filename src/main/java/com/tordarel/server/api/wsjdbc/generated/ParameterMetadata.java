/*
 * Holds one int type code for a single prepared-query parameter.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * SQL type (java.sql.Types) of one parameter of a prepared query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterMetadata", propOrder = {
    "type"
})
public class ParameterMetadata {

    // Being a primitive int, an absent type element leaves 0, the value of java.sql.Types.NULL.
    protected int type;

    public int getType() {
        return type;
    }

    public void setType(int value) {
        this.type = value;
    }

}
