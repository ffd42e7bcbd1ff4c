/*
 * A JAXB bean for one SQL error; faults link into a chain through nextFault, and the elements are
 * written in the propOrder sequence.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Detail of a failed SQL call: the SQLException message, vendor error code and SQL state, chained like getNextException.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SqlFault", propOrder = {
    "message",
    "errorCode",
    "state",
    "nextFault"
})
public class SqlFault {

    protected String message;
    // A primitive int, so it reads as zero when unset, never null.
    protected int errorCode;
    protected String state;
    // Null ends the chain; each later fault is nested inside the previous one in the XML.
    protected SqlFault nextFault;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    public String getState() {
        return state;
    }

    public void setState(String value) {
        this.state = value;
    }

    public SqlFault getNextFault() {
        return nextFault;
    }

    public void setNextFault(SqlFault value) {
        this.nextFault = value;
    }

}
