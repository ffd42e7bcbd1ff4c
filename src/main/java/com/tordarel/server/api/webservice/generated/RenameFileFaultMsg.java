package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the RenameFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "RenameFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class RenameFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private RenameFileFault faultInfo;

    public RenameFileFaultMsg(String message, RenameFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RenameFileFaultMsg(String message, RenameFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS takes the fault detail from getFaultInfo, so keep its name and type; the WebFault
     * name must equal RenameFileFault's root element, RenameFile_fault.
     */
    public RenameFileFault getFaultInfo() {
        return faultInfo;
    }

}
