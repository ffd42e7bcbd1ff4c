package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetEdgeDebugMetadataFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetEdgeDebugMetadataFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetEdgeDebugMetadataFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetEdgeDebugMetadataFault faultInfo;

    /**
     * The suffix separates this exception from the detail class of the same base name; JAX-WS
     * builds the detail from getFaultInfo.
     */
    public GetEdgeDebugMetadataFault_Exception(String message, GetEdgeDebugMetadataFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugMetadataFault_Exception(String message, GetEdgeDebugMetadataFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugMetadataFault getFaultInfo() {
        return faultInfo;
    }

}
