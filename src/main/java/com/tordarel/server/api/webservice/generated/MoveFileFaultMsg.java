package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the MoveFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "MoveFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class MoveFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private MoveFileFault faultInfo;

    /**
     * The detail object is held by reference, so later changes to it show through getFaultInfo.
     * Null is accepted.
     */
    public MoveFileFaultMsg(String message, MoveFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public MoveFileFaultMsg(String message, MoveFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public MoveFileFault getFaultInfo() {
        return faultInfo;
    }

}
