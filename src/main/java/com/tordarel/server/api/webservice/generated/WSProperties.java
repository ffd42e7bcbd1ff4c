/*
 * Wraps a list of WSProperty entries and serves as the properties value of
 * StartValidateConnectionOperation.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of key/value properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WSProperties", propOrder = {
    "properties"
})
public class WSProperties {

    // The field name becomes the repeated element name. Inside StartValidateConnectionOperation
    // this nests as properties/properties, each inner element holding one key and value.
    protected List<WSProperty> properties;

    // Creates the list on first call and returns it live, so callers add entries directly and
    // never receive null.
    public List<WSProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<WSProperty>();
        }
        return this.properties;
    }

}
