package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CreateFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CreateFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CreateFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CreateFileFault faultInfo;

    /**
     * The message sets the Throwable text only. The detail a client can read is the faultInfo kept
     * here, which may be null.
     */
    public CreateFileFaultMsg(String message, CreateFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CreateFileFaultMsg(String message, CreateFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CreateFileFault getFaultInfo() {
        return faultInfo;
    }

}
