/*
 * Groups a scheme, a port and two context paths, which JAXB reads and writes field by field in
 * propOrder. Nothing in this type joins them into a URL.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Where a published REST job and its documentation are served.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestJobUrlInfo", propOrder = {
    "scheme",
    "port",
    "contextPath",
    "docContextPath"
})
public class RestJobUrlInfo {

    @XmlElement(required = true)
    protected String scheme;
    // port is a primitive int with no required flag, so a missing element leaves it at 0 rather
    // than null.
    protected int port;
    @XmlElement(required = true)
    protected String contextPath;
    // docContextPath is separate from contextPath. Both are required strings in the mapping, but
    // either can still be null after unmarshalling if the element is absent.
    @XmlElement(required = true)
    protected String docContextPath;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String value) {
        this.scheme = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String value) {
        this.contextPath = value;
    }

    public String getDocContextPath() {
        return docContextPath;
    }

    public void setDocContextPath(String value) {
        this.docContextPath = value;
    }

}
