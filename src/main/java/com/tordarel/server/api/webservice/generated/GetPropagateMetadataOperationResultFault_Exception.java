package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetPropagateMetadataOperationResultFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetPropagateMetadataOperationResultFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetPropagateMetadataOperationResultFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetPropagateMetadataOperationResultFault faultInfo;

    /**
     * The class carries the _Exception suffix because the detail class already uses the fault
     * name. The message becomes the exception text, and faultInfo is kept and returned without
     * copying, so null stays null.
     */
    public GetPropagateMetadataOperationResultFault_Exception(String message, GetPropagateMetadataOperationResultFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetPropagateMetadataOperationResultFault_Exception(String message, GetPropagateMetadataOperationResultFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetPropagateMetadataOperationResultFault getFaultInfo() {
        return faultInfo;
    }

}
