/*
 * Holds one result row as a JAXB-bound list of fields, reached only through its getter.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One row of a query result, one field per column.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResultRow", propOrder = {
    "fields"
})
public class ResultRow {

    protected List<DataField> fields;

    public List<DataField> getFields() {
        // Created lazily, so a row sent without fields still yields an empty, mutable list to
        // which callers add directly.
        if (fields == null) {
            fields = new ArrayList<DataField>();
        }
        return this.fields;
    }

}
