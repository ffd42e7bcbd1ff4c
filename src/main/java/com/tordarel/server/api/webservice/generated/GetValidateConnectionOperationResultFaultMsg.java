package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetValidateConnectionOperationResult_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetValidateConnectionOperationResult_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetValidateConnectionOperationResultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private Object faultInfo;

    /**
     * The detail is typed Object, so any payload fits; check its runtime type before casting.
     */
    public GetValidateConnectionOperationResultFaultMsg(String message, Object faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also keeps the cause for chaining; message and cause go straight to Exception.
     */
    public GetValidateConnectionOperationResultFaultMsg(String message, Object faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public Object getFaultInfo() {
        return faultInfo;
    }

}
