/*
 * Closed set of node kinds, written to XML by constant name. The value method returns name(), and
 * fromValue relies on valueOf.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of object bound at a JNDI tree node.
 */
@XmlType(name = "JndiNodeType")
@XmlEnum
public enum JndiNodeType {

    NODE,
    CONTEXT,
    DATA_SOURCE,
    URL,
    JMS_CONNECTION_FACTORY,
    MAIL_SESSION,
    JMS_QUEUE,
    JMS_TOPIC,
    JCA_CONNECTION_FACTORY,
    JTA_TRANSACTION;

    public String value() {
        return name();
    }

    /**
     * Throws IllegalArgumentException for any string that is not exactly a constant name, since
     * matching is case-sensitive.
     */
    public static JndiNodeType fromValue(String v) {
        return valueOf(v);
    }

}
