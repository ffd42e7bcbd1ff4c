package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the IsOAuth2ConnectionAuthorizedResponse_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "IsOAuth2ConnectionAuthorizedResponse_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class IsOAuth2ConnectionAuthorizedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private Object faultInfo;

    /**
     * The detail is typed Object and kept by reference; inspect its runtime type before using it.
     */
    public IsOAuth2ConnectionAuthorizedFaultMsg(String message, Object faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also passes the cause to Exception for chaining.
     */
    public IsOAuth2ConnectionAuthorizedFaultMsg(String message, Object faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public Object getFaultInfo() {
        return faultInfo;
    }

}
