/*
 * Holds a list of Property entries, reached only through getProperties, with no setter.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Connection properties given when an adapter is created.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Properties", propOrder = {
    "properties"
})
public class Properties {

    protected List<Property> properties;

    public List<Property> getProperties() {
        // Creates the list on first use, so callers add entries to it directly and never get null.
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return this.properties;
    }

}
