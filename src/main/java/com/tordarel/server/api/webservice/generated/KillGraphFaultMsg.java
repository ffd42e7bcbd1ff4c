package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the KillGraph_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "KillGraph_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class KillGraphFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private KillGraphFault faultInfo;

    /**
     * faultInfo is stored as given, not copied, and may be null. Callers of getFaultInfo should
     * expect null.
     */
    public KillGraphFaultMsg(String message, KillGraphFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public KillGraphFaultMsg(String message, KillGraphFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public KillGraphFault getFaultInfo() {
        return faultInfo;
    }

}
