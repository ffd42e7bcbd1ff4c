package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetFileFault faultInfo;

    public GetFileFaultMsg(String message, GetFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetFileFaultMsg(String message, GetFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetFileFault getFaultInfo() {
        return faultInfo;
    }

}
