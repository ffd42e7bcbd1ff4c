package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the DownloadFileContent_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "DownloadFileContent_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class DownloadFileContentFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private DownloadFileContentFault faultInfo;

    /**
     * The detail bean is kept unchanged, null included. JAX-WS reads it back through getFaultInfo.
     */
    public DownloadFileContentFaultMsg(String message, DownloadFileContentFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, and also records the underlying cause.
     */
    public DownloadFileContentFaultMsg(String message, DownloadFileContentFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public DownloadFileContentFault getFaultInfo() {
        return faultInfo;
    }

}
