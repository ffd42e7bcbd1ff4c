package com.tordarel.server.api.debug.generated;

import javax.xml.ws.WebFault;

/**
 * Fault of the debug service. The message says what failed; the fault bean carries the same text
 * to the client.
 */
@WebFault(name = "DebugFault", targetNamespace = "http://server.tordarel.com/DebugService/")
public class DebugFault
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private DebugFaultInfo faultInfo;

    /**
     * A null fault bean is replaced by one carrying the message, so the client always receives a
     * detail element.
     */
    public DebugFault(String message, DebugFaultInfo faultInfo) {
        super(message);
        this.faultInfo = faultInfo != null ? faultInfo : toFaultInfo(message);
    }

    /**
     * Same fallback as the two-argument constructor. The cause is kept for the server-side stack
     * trace.
     */
    public DebugFault(String message, DebugFaultInfo faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo != null ? faultInfo : toFaultInfo(message);
    }

    /**
     * Never null, because both constructors supply a bean.
     */
    public DebugFaultInfo getFaultInfo() {
        return faultInfo;
    }

    /**
     * A null message gives a fault bean with a null message, even though DebugFaultInfo declares
     * that element required.
     */
    private static DebugFaultInfo toFaultInfo(String message) {
        DebugFaultInfo info = new DebugFaultInfo();
        info.setMessage(message);
        return info;
    }

}
