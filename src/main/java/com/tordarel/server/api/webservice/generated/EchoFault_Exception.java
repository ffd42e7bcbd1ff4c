package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the EchoFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "EchoFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class EchoFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private EchoFault faultInfo;

    /**
     * Stores the detail bean as given. JAX-WS uses this constructor shape and getFaultInfo for the
     * fault.
     */
    public EchoFault_Exception(String message, EchoFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public EchoFault_Exception(String message, EchoFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public EchoFault getFaultInfo() {
        return faultInfo;
    }

}
