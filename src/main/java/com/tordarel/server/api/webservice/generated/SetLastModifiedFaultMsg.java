package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the SetLastModified_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "SetLastModified_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class SetLastModifiedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private SetLastModifiedFault faultInfo;

    public SetLastModifiedFaultMsg(String message, SetLastModifiedFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public SetLastModifiedFaultMsg(String message, SetLastModifiedFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS takes the fault detail from getFaultInfo, so keep its name and type; the WebFault
     * name must equal SetLastModifiedFault's root element, SetLastModified_fault.
     */
    public SetLastModifiedFault getFaultInfo() {
        return faultInfo;
    }

}
