package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the StartCheckConfigOperation_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "StartCheckConfigOperation_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class StartCheckConfigOperationFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private StartCheckConfigOperationFault faultInfo;

    public StartCheckConfigOperationFaultMsg(String message, StartCheckConfigOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public StartCheckConfigOperationFaultMsg(String message, StartCheckConfigOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS takes the fault detail from getFaultInfo, so keep its name and type; the WebFault
     * name must equal StartCheckConfigOperationFault's root element,
     * StartCheckConfigOperation_fault.
     */
    public StartCheckConfigOperationFault getFaultInfo() {
        return faultInfo;
    }

}
