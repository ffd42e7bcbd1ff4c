package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the ExportServerConfigurationFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "ExportServerConfigurationFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class ExportServerConfigurationFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private ExportServerConfigurationFault faultInfo;

    /**
     * The message becomes the exception text. faultInfo is the detail sent in the SOAP fault,
     * stored as passed and without a null check.
     */
    public ExportServerConfigurationFault_Exception(String message, ExportServerConfigurationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ExportServerConfigurationFault_Exception(String message, ExportServerConfigurationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ExportServerConfigurationFault getFaultInfo() {
        return faultInfo;
    }

}
