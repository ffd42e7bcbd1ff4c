package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the AbortPropagateMetadataOperationFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "AbortPropagateMetadataOperationFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class AbortPropagateMetadataOperationFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private AbortPropagateMetadataOperationFault faultInfo;

    /**
     * The message is the exception text only. The fault detail a client can read is faultInfo,
     * stored here without a copy or a null check.
     */
    public AbortPropagateMetadataOperationFault_Exception(String message, AbortPropagateMetadataOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AbortPropagateMetadataOperationFault_Exception(String message, AbortPropagateMetadataOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns null when the exception was built with a null detail.
     */
    public AbortPropagateMetadataOperationFault getFaultInfo() {
        return faultInfo;
    }

}
