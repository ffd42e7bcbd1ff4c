/*
 * Binds the ListFiles_fault detail element, holding one same-named child with the error text;
 * ListFilesFaultMsg carries an instance as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element ListFiles_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "listFilesFault"
})
@XmlRootElement(name = "ListFiles_fault")
public class ListFilesFault {

    // The explicit name is needed because the element name ListFiles_fault differs from the Java
    // field name listFilesFault.
    @XmlElement(name = "ListFiles_fault", required = true)
    protected String listFilesFault;

    public String getListFilesFault() {
        return listFilesFault;
    }

    public void setListFilesFault(String value) {
        this.listFilesFault = value;
    }

}
