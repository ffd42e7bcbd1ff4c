/*
 * Holds the QueryResult entries of a GetAllColumns reply as a repeated "out" element. The list is
 * reached only through getOut.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetAllColumns operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetAllColumnsResponse")
public class GetAllColumnsResponse {

    protected List<QueryResult> out;

    public List<QueryResult> getOut() {
        // Creates the list on first use, so an empty reply yields an empty list rather than null,
        // and items added to it stay in this object.
        if (out == null) {
            out = new ArrayList<QueryResult>();
        }
        return this.out;
    }

}
