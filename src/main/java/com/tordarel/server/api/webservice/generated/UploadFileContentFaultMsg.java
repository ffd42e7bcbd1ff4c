package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the UploadFileContent_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "UploadFileContent_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class UploadFileContentFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private UploadFileContentFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public UploadFileContentFaultMsg(String message, UploadFileContentFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public UploadFileContentFaultMsg(String message, UploadFileContentFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads this getter to build the fault detail, so keep its name and type.
     */
    public UploadFileContentFault getFaultInfo() {
        return faultInfo;
    }

}
