package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CreateSandboxFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CreateSandboxFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CreateSandboxFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CreateSandboxFileFault faultInfo;

    /**
     * faultInfo is kept as given, including null. getFaultInfo hands it back for the soapenv:Fault
     * detail element.
     */
    public CreateSandboxFileFaultMsg(String message, CreateSandboxFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, and also keeps the underlying cause.
     */
    public CreateSandboxFileFaultMsg(String message, CreateSandboxFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CreateSandboxFileFault getFaultInfo() {
        return faultInfo;
    }

}
