package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetEdgeDebugInfoListFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetEdgeDebugInfoListFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetEdgeDebugInfoListFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetEdgeDebugInfoListFault faultInfo;

    public GetEdgeDebugInfoListFault_Exception(String message, GetEdgeDebugInfoListFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugInfoListFault_Exception(String message, GetEdgeDebugInfoListFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugInfoListFault getFaultInfo() {
        return faultInfo;
    }

}
