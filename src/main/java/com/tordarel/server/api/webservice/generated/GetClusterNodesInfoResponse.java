/*
 * Returns the ClusterNodeInfo entries for GetClusterNodesInfo as a repeated out element.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetClusterNodesInfo operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetClusterNodesInfoResponse")
public class GetClusterNodesInfoResponse {

    protected List<ClusterNodeInfo> out;

    // Lazily creates an empty list, so callers never see null. Additions to the returned list are
    // what gets marshalled, since the class offers no setter.
    public List<ClusterNodeInfo> getOut() {
        if (out == null) {
            out = new ArrayList<ClusterNodeInfo>();
        }
        return this.out;
    }

}
