package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the KillJobsFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "KillJobsFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class KillJobsFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private KillJobsFault faultInfo;

    /**
     * faultInfo is stored by reference and may be null. The message and the detail text are
     * separate and need not match.
     */
    public KillJobsFault_Exception(String message, KillJobsFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public KillJobsFault_Exception(String message, KillJobsFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public KillJobsFault getFaultInfo() {
        return faultInfo;
    }

}
