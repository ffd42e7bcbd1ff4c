/*
 * Extends a run's status with a list of child entries of the same type, forming a tree. JAXB
 * writes the children as repeated elements after the inherited fields.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a run together with the statuses of its child runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExecutionHierarchy", propOrder = {
    "children"
})
public class ExecutionHierarchy extends ExecutionStatus {

    protected List<ExecutionHierarchy> children;

    // Creates the list on first call and returns it live. With no setter, callers build the tree
    // by adding to this list; if it is never touched, no children elements are written.
    public List<ExecutionHierarchy> getChildren() {
        if (children == null) {
            children = new ArrayList<ExecutionHierarchy>();
        }
        return this.children;
    }

}
