package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the AbortValidateConnectionOperation_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "AbortValidateConnectionOperation_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class AbortValidateConnectionOperationFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private AbortValidateConnectionOperationFault faultInfo;

    /**
     * The message sets the Throwable text. faultInfo is kept as given, and it is what the client
     * sees as the fault detail.
     */
    public AbortValidateConnectionOperationFaultMsg(String message, AbortValidateConnectionOperationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AbortValidateConnectionOperationFaultMsg(String message, AbortValidateConnectionOperationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * May be null if the exception was constructed with a null detail.
     */
    public AbortValidateConnectionOperationFault getFaultInfo() {
        return faultInfo;
    }

}
