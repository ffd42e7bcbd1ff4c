package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the PropagateMetadataFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "PropagateMetadataFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class PropagateMetadataFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private PropagateMetadataFault faultInfo;

    public PropagateMetadataFault_Exception(String message, PropagateMetadataFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PropagateMetadataFault_Exception(String message, PropagateMetadataFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads the fault detail through getFaultInfo, so its name and return type must stay;
     * the WebFault name must match PropagateMetadataFault's root element.
     */
    public PropagateMetadataFault getFaultInfo() {
        return faultInfo;
    }

}
