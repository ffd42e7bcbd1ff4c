package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the KillJobFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "KillJobFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class KillJobFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private KillJobFault faultInfo;

    /**
     * The detail is kept by reference and may be null. The message goes to Exception on its own
     * and need not match the detail text.
     */
    public KillJobFault_Exception(String message, KillJobFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public KillJobFault_Exception(String message, KillJobFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public KillJobFault getFaultInfo() {
        return faultInfo;
    }

}
