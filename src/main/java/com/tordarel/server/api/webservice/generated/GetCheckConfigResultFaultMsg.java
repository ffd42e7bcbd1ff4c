package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetCheckConfigResult_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetCheckConfigResult_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetCheckConfigResultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetCheckConfigResultFault faultInfo;

    public GetCheckConfigResultFaultMsg(String message, GetCheckConfigResultFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetCheckConfigResultFaultMsg(String message, GetCheckConfigResultFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS calls getFaultInfo to build the detail, so the method name and return type must stay.
     */
    public GetCheckConfigResultFault getFaultInfo() {
        return faultInfo;
    }

}
