/*
 * Abstract base of the variables, with the name, id and type each one carries; subclasses add
 * their value elements after these three.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * CTL variable, simple or composite.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Variable", propOrder = {
    "name",
    "id",
    "type"
})
@XmlSeeAlso({
    // Registers SimpleVariable and CompositeVariable so JAXB can marshal and read them where a
    // Variable is declared, such as in the children array of CompositeVariable.
    SimpleVariable.class,
    CompositeVariable.class
})
public abstract class Variable {

    // Only name is required in the schema; id and type are optional strings and stay null unless
    // set.
    @XmlElement(required = true)
    protected String name;
    protected String id;
    protected String type;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
