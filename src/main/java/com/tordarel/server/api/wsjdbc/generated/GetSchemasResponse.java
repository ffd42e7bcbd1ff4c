/*
 * Holds the schema names of a GetSchemas reply as repeated "out" string elements, reached only
 * through getOut.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetSchemas operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetSchemasResponse")
public class GetSchemasResponse {

    protected List<String> out;

    public List<String> getOut() {
        // Creates the list on first use, so getOut never returns null and callers add names to it
        // directly.
        if (out == null) {
            out = new ArrayList<String>();
        }
        return this.out;
    }

}
