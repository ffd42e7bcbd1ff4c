package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the StartValidateConnectionOperation_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "StartValidateConnectionOperation_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class StartValidateConnectionOperationFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private StartValidateConnectionOperationFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public StartValidateConnectionOperationFaultMsg(String message, StartValidateConnectionOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public StartValidateConnectionOperationFaultMsg(String message, StartValidateConnectionOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads this getter to fill the SOAP fault detail, so its return type must stay
     * StartValidateConnectionOperationFault.
     */
    public StartValidateConnectionOperationFault getFaultInfo() {
        return faultInfo;
    }

}
