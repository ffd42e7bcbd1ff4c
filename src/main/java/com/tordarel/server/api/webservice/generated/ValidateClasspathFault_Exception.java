package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the ValidateClasspathFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "ValidateClasspathFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class ValidateClasspathFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private ValidateClasspathFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check, so getFaultInfo may return null.
     */
    public ValidateClasspathFault_Exception(String message, ValidateClasspathFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ValidateClasspathFault_Exception(String message, ValidateClasspathFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads this getter to build the fault detail, so keep its name and type.
     */
    public ValidateClasspathFault getFaultInfo() {
        return faultInfo;
    }

}
