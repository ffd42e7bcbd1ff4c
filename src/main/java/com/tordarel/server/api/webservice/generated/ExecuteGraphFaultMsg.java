package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the ExecuteGraph_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "ExecuteGraph_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class ExecuteGraphFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private ExecuteGraphFault faultInfo;

    /**
     * Keeps faultInfo exactly as passed, with no copy and no null check. The message becomes the
     * exception text, not the fault detail.
     */
    public ExecuteGraphFaultMsg(String message, ExecuteGraphFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ExecuteGraphFaultMsg(String message, ExecuteGraphFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ExecuteGraphFault getFaultInfo() {
        return faultInfo;
    }

}
