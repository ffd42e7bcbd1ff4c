package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetEdgeDebugData_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetEdgeDebugData_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetEdgeDebugDataFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetEdgeDebugDataFault faultInfo;

    public GetEdgeDebugDataFaultMsg(String message, GetEdgeDebugDataFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugDataFaultMsg(String message, GetEdgeDebugDataFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetEdgeDebugDataFault getFaultInfo() {
        return faultInfo;
    }

}
