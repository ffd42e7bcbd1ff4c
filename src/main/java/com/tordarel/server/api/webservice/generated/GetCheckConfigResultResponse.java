/*
 * Holds the ConfigurationProblem entries that GetCheckConfigResult returns, as a repeated out
 * element under the GetCheckConfigResultResponse root.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetCheckConfigResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetCheckConfigResultResponse")
public class GetCheckConfigResultResponse {

    protected List<ConfigurationProblem> out;

    // Creates the list on the first call and returns the live list, so callers add entries to it
    // directly. There is no setter, and a response with no out elements gives an empty list rather
    // than null.
    public List<ConfigurationProblem> getOut() {
        if (out == null) {
            out = new ArrayList<ConfigurationProblem>();
        }
        return this.out;
    }

}
