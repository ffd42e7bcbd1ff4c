package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetServerLogFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetServerLogFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetServerLogFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetServerLogFault faultInfo;

    /**
     * Keeps the fault detail by reference, null included; getFaultInfo returns that same object.
     */
    public GetServerLogFault_Exception(String message, GetServerLogFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but also passes the cause to Exception for chaining.
     */
    public GetServerLogFault_Exception(String message, GetServerLogFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetServerLogFault getFaultInfo() {
        return faultInfo;
    }

}
