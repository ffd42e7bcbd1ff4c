/*
 * Response body for the GetDataSets operation, holding a list of DataSetInfo entries.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "dataSets"
})
@XmlRootElement(name = "GetDataSetsResponse")
public class GetDataSetsResponse {

    @XmlElement(required = true)
    protected List<DataSetInfo> dataSets;

    // Creates the list on first access and returns the live instance, so callers add to it
    // directly; there is no setter, and the method never returns null.
    public List<DataSetInfo> getDataSets() {
        if (dataSets == null) {
            dataSets = new ArrayList<DataSetInfo>();
        }
        return this.dataSets;
    }

}
