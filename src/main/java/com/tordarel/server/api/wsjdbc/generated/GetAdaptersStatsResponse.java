/*
 * Holds the AdapterStats entries of a GetAdaptersStats reply in a repeated "out" element. There is
 * no setter, so callers fill or read the list through getOut.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetAdaptersStats operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetAdaptersStatsResponse")
public class GetAdaptersStatsResponse {

    protected List<AdapterStats> out;

    public List<AdapterStats> getOut() {
        // Creates the list on first access, so getOut never returns null and additions go straight
        // into this object.
        if (out == null) {
            out = new ArrayList<AdapterStats>();
        }
        return this.out;
    }

}
