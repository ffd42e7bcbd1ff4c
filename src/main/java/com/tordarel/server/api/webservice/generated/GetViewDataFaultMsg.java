package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetViewData_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetViewData_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetViewDataFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetViewDataFault faultInfo;

    /**
     * Stores the detail without copying, so later changes to that GetViewDataFault show through
     * getFaultInfo.
     */
    public GetViewDataFaultMsg(String message, GetViewDataFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same, plus the cause for chaining.
     */
    public GetViewDataFaultMsg(String message, GetViewDataFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetViewDataFault getFaultInfo() {
        return faultInfo;
    }

}
