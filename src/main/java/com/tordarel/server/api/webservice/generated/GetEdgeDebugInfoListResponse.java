/*
 * Returns the EdgeDebugInfo entries listed by GetEdgeDebugInfoList as a repeated items element.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetEdgeDebugInfoList operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "items"
})
@XmlRootElement(name = "GetEdgeDebugInfoListResponse")
public class GetEdgeDebugInfoListResponse {

    protected List<EdgeDebugInfo> items;

    // Creates the list lazily, so the getter never returns null. The result is filled by adding to
    // the returned list, since no setter is provided.
    public List<EdgeDebugInfo> getItems() {
        if (items == null) {
            items = new ArrayList<EdgeDebugInfo>();
        }
        return this.items;
    }

}
