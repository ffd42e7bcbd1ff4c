/*
 * Wraps the publish fault's error text in one string field. JAXB binds the field directly, and
 * callers reach the object through the faultInfo of the matching exception.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element PublishRestJobFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "publishRestJobFault"
})
@XmlRootElement(name = "PublishRestJobFault")
public class PublishRestJobFault {

    // The element repeats the root name, so the XML has an element called PublishRestJobFault
    // inside another of the same name, and the text sits in the inner one.
    @XmlElement(name = "PublishRestJobFault", required = true)
    protected String publishRestJobFault;

    public String getPublishRestJobFault() {
        return publishRestJobFault;
    }

    public void setPublishRestJobFault(String value) {
        this.publishRestJobFault = value;
    }

}
