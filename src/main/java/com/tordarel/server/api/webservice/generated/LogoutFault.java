/*
 * Binds the Logout_fault detail element with one same-named child holding the error text;
 * LogoutFaultMsg carries an instance as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element Logout_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "logoutFault"
})
@XmlRootElement(name = "Logout_fault")
public class LogoutFault {

    // The explicit name maps the field logoutFault to the element Logout_fault, since the
    // underscore and capital cannot come from the field name.
    @XmlElement(name = "Logout_fault", required = true)
    protected String logoutFault;

    public String getLogoutFault() {
        return logoutFault;
    }

    public void setLogoutFault(String value) {
        this.logoutFault = value;
    }

}
