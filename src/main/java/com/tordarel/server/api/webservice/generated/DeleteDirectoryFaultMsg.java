package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the DeleteDirectory_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "DeleteDirectory_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class DeleteDirectoryFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private DeleteDirectoryFault faultInfo;

    /**
     * Pairs the exception message with the detail bean. JAX-WS relies on this constructor shape
     * and on getFaultInfo to map the fault.
     */
    public DeleteDirectoryFaultMsg(String message, DeleteDirectoryFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DeleteDirectoryFaultMsg(String message, DeleteDirectoryFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public DeleteDirectoryFault getFaultInfo() {
        return faultInfo;
    }

}
