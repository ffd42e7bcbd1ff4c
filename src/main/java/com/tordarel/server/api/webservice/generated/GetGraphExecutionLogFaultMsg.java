package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetGraphExecutionLog_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetGraphExecutionLog_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetGraphExecutionLogFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetGraphExecutionLogFault faultInfo;

    public GetGraphExecutionLogFaultMsg(String message, GetGraphExecutionLogFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetGraphExecutionLogFaultMsg(String message, GetGraphExecutionLogFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS calls getFaultInfo to marshal the detail, so its name and its
     * GetGraphExecutionLogFault return type must stay as they are.
     */
    public GetGraphExecutionLogFault getFaultInfo() {
        return faultInfo;
    }

}
