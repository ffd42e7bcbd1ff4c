package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the UpdateSecureParamPasswdFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "UpdateSecureParamPasswdFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class UpdateSecureParamPasswdFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private UpdateSecureParamPasswdFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public UpdateSecureParamPasswdFault_Exception(String message, UpdateSecureParamPasswdFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public UpdateSecureParamPasswdFault_Exception(String message, UpdateSecureParamPasswdFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads this getter to build the fault detail, so keep its name and type.
     */
    public UpdateSecureParamPasswdFault getFaultInfo() {
        return faultInfo;
    }

}
