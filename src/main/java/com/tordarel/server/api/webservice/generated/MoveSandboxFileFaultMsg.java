package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the MoveSandboxFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "MoveSandboxFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class MoveSandboxFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private MoveSandboxFileFault faultInfo;

    public MoveSandboxFileFaultMsg(String message, MoveSandboxFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public MoveSandboxFileFaultMsg(String message, MoveSandboxFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public MoveSandboxFileFault getFaultInfo() {
        return faultInfo;
    }

}
