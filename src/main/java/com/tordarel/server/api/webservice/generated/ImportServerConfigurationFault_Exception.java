package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the ImportServerConfigurationFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "ImportServerConfigurationFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class ImportServerConfigurationFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private ImportServerConfigurationFault faultInfo;

    /**
     * Keeps the detail by reference, null included; getFaultInfo returns it unchanged.
     */
    public ImportServerConfigurationFault_Exception(String message, ImportServerConfigurationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also passes the cause to Exception so the original failure stays in the stack trace.
     */
    public ImportServerConfigurationFault_Exception(String message, ImportServerConfigurationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ImportServerConfigurationFault getFaultInfo() {
        return faultInfo;
    }

}
