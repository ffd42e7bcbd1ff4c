package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the AbortCheckConfigOperation_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "AbortCheckConfigOperation_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class AbortCheckConfigOperationFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private AbortCheckConfigOperationFault faultInfo;

    /**
     * The message becomes the Throwable text only. The client reads the fault detail from
     * faultInfo, which is stored as passed, null included.
     */
    public AbortCheckConfigOperationFaultMsg(String message, AbortCheckConfigOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AbortCheckConfigOperationFaultMsg(String message, AbortCheckConfigOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns null when the exception was built with a null detail.
     */
    public AbortCheckConfigOperationFault getFaultInfo() {
        return faultInfo;
    }

}
