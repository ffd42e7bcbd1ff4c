package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the FetchJndiTreeFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "FetchJndiTreeFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class FetchJndiTreeFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private FetchJndiTreeFault faultInfo;

    /**
     * The message becomes the exception text, while faultInfo is the SOAP fault detail. faultInfo
     * is kept as passed, so it may be null.
     */
    public FetchJndiTreeFault_Exception(String message, FetchJndiTreeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FetchJndiTreeFault_Exception(String message, FetchJndiTreeFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public FetchJndiTreeFault getFaultInfo() {
        return faultInfo;
    }

}
