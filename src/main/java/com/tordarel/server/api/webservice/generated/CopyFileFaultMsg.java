package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CopyFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CopyFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CopyFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CopyFileFault faultInfo;

    /**
     * The message is only the exception text. The fault detail comes from faultInfo, stored as
     * passed, null included.
     */
    public CopyFileFaultMsg(String message, CopyFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CopyFileFaultMsg(String message, CopyFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CopyFileFault getFaultInfo() {
        return faultInfo;
    }

}
