package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CreateSandboxFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CreateSandboxFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CreateSandboxFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CreateSandboxFault faultInfo;

    /**
     * The fault bean is stored as given, null included. JAX-WS builds and reads this fault through
     * the message-plus-detail constructor and getFaultInfo.
     */
    public CreateSandboxFault_Exception(String message, CreateSandboxFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CreateSandboxFault_Exception(String message, CreateSandboxFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * Returns the same bean reference that the constructor stored.
     */
    public CreateSandboxFault getFaultInfo() {
        return faultInfo;
    }

}
