package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the DeleteSandboxFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "DeleteSandboxFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class DeleteSandboxFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private DeleteSandboxFault faultInfo;

    /**
     * Stores the detail bean as given, null included. getFaultInfo returns that same reference.
     */
    public DeleteSandboxFault_Exception(String message, DeleteSandboxFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DeleteSandboxFault_Exception(String message, DeleteSandboxFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public DeleteSandboxFault getFaultInfo() {
        return faultInfo;
    }

}
