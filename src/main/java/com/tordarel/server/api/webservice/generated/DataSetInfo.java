/*
 * Binds a named XML type, DataSetInfo, unlike the anonymous operation wrappers, so other types can
 * hold it as a field. It has no root element, so it becomes an XML document only when wrapped in a
 * JAXBElement. Child order is code, name, description.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Code, name and description of a data set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSetInfo", propOrder = {
    "code",
    "name",
    "description"
})
public class DataSetInfo {

    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // description is the one optional element here; it stays null when the element is missing.
    protected String description;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
