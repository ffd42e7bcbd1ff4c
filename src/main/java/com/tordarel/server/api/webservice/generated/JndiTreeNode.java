/*
 * Recursive tree node. Each node holds a mandatory name, an optional class name, an optional kind
 * and a child list of the same type, so a whole tree marshals as nested JndiTreeNode elements.
 * Children are added through the lazily created list returned by getChildren.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One node of a JNDI tree with its children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JndiTreeNode", propOrder = {
    "name",
    "className",
    "type",
    "children"
})
public class JndiTreeNode {

    @XmlElement(required = true)
    protected String name;
    // Optional element, so it is left out when null.
    protected String className;
    // Written as the enum constant name, and left out when null.
    @XmlSchemaType(name = "string")
    protected JndiNodeType type;
    protected List<JndiTreeNode> children;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }

    public JndiNodeType getType() {
        return type;
    }

    public void setType(JndiNodeType value) {
        this.type = value;
    }

    // Never returns null, and the returned list is the live one; a leaf node is one whose list is
    // empty.
    public List<JndiTreeNode> getChildren() {
        if (children == null) {
            children = new ArrayList<JndiTreeNode>();
        }
        return this.children;
    }

}
