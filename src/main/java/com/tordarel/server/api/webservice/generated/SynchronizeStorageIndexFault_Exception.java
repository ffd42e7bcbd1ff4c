package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the SynchronizeStorageIndexFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "SynchronizeStorageIndexFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class SynchronizeStorageIndexFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private SynchronizeStorageIndexFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public SynchronizeStorageIndexFault_Exception(String message, SynchronizeStorageIndexFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SynchronizeStorageIndexFault_Exception(String message, SynchronizeStorageIndexFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads this getter to build the fault detail, so keep its name and type.
     */
    public SynchronizeStorageIndexFault getFaultInfo() {
        return faultInfo;
    }

}
