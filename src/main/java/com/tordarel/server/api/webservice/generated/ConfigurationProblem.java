/*
 * Describes one configuration problem: where it occurs, through an element id and an attribute
 * name, and what it is, through a message, a priority and a severity. The fields are written in
 * that order.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One problem reported by the configuration check of a job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationProblem", propOrder = {
    "elementID",
    "attributeName",
    "message",
    "priority",
    "severity"
})
public class ConfigurationProblem {

    // The two location fields are not marked required and may be null; JAXB leaves a null field's
    // element out when marshalling.
    protected String elementID;
    protected String attributeName;
    // The message is marked required, as are priority and severity below.
    @XmlElement(required = true)
    protected String message;
    // Priority and severity are plain strings here, not enums as in ClasspathError, so any value
    // received passes through without a check.
    @XmlElement(required = true)
    protected String priority;
    @XmlElement(required = true)
    protected String severity;

    public String getElementID() {
        return elementID;
    }

    public void setElementID(String value) {
        this.elementID = value;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String value) {
        this.priority = value;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String value) {
        this.severity = value;
    }

}
