package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the StartPropagateMetadataOperationFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "StartPropagateMetadataOperationFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class StartPropagateMetadataOperationFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private StartPropagateMetadataOperationFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public StartPropagateMetadataOperationFault_Exception(String message, StartPropagateMetadataOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public StartPropagateMetadataOperationFault_Exception(String message, StartPropagateMetadataOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS calls this getter to build the SOAP fault detail, so its name and return type must
     * stay as they are.
     */
    public StartPropagateMetadataOperationFault getFaultInfo() {
        return faultInfo;
    }

}
