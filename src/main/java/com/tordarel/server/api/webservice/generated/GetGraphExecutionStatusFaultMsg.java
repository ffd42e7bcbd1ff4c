package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetGraphExecutionStatus_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetGraphExecutionStatus_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetGraphExecutionStatusFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetGraphExecutionStatusFault faultInfo;

    public GetGraphExecutionStatusFaultMsg(String message, GetGraphExecutionStatusFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetGraphExecutionStatusFaultMsg(String message, GetGraphExecutionStatusFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetGraphExecutionStatusFault getFaultInfo() {
        return faultInfo;
    }

}
