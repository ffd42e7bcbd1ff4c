/*
 * Returns the root of the fetched JNDI tree in the out element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the FetchJndiTree operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "FetchJndiTreeResponse")
public class FetchJndiTreeResponse {

    // Unlike most out fields here this has no required flag, so the element may be missing and
    // then reads as null.
    protected JndiTreeNode out;

    public JndiTreeNode getOut() {
        return out;
    }

    public void setOut(JndiTreeNode value) {
        this.out = value;
    }

}
