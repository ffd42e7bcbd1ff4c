package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the RenameSandboxFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "RenameSandboxFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class RenameSandboxFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private RenameSandboxFileFault faultInfo;

    public RenameSandboxFileFaultMsg(String message, RenameSandboxFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RenameSandboxFileFaultMsg(String message, RenameSandboxFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS takes the fault detail from getFaultInfo, so keep its name and type; the WebFault
     * name must equal RenameSandboxFileFault's root element, RenameSandboxFile_fault.
     */
    public RenameSandboxFileFault getFaultInfo() {
        return faultInfo;
    }

}
