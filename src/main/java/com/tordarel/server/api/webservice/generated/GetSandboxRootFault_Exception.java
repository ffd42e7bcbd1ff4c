package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetSandboxRootFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetSandboxRootFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetSandboxRootFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetSandboxRootFault faultInfo;

    public GetSandboxRootFault_Exception(String message, GetSandboxRootFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetSandboxRootFault_Exception(String message, GetSandboxRootFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetSandboxRootFault getFaultInfo() {
        return faultInfo;
    }

}
