package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the Logout_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "Logout_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class LogoutFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private LogoutFault faultInfo;

    /**
     * faultInfo is kept as passed, with no null check or copy, so getFaultInfo may return null.
     */
    public LogoutFaultMsg(String message, LogoutFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public LogoutFaultMsg(String message, LogoutFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public LogoutFault getFaultInfo() {
        return faultInfo;
    }

}
