/*
 * Returns the list of FileDifference entries produced by SynchronizeStorageIndex.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the SynchronizeStorageIndex operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "differences"
})
@XmlRootElement(name = "SynchronizeStorageIndexResponse")
public class SynchronizeStorageIndexResponse {

    // Each FileDifference becomes one repeated differences element; an empty list writes none.
    protected List<FileDifference> differences;

    // Creates the list on first access and returns it live, so it is never null and callers add to
    // it directly.
    public List<FileDifference> getDifferences() {
        if (differences == null) {
            differences = new ArrayList<FileDifference>();
        }
        return this.differences;
    }

}
