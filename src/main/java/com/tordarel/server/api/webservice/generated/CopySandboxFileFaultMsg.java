package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CopySandboxFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CopySandboxFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CopySandboxFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CopySandboxFileFault faultInfo;

    /**
     * faultInfo is stored without a null check or a copy. getFaultInfo hands back the same object,
     * so changes made through it show in the exception.
     */
    public CopySandboxFileFaultMsg(String message, CopySandboxFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CopySandboxFileFaultMsg(String message, CopySandboxFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CopySandboxFileFault getFaultInfo() {
        return faultInfo;
    }

}
