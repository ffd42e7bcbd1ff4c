package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the DeleteFile_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "DeleteFile_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class DeleteFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private DeleteFileFault faultInfo;

    /**
     * faultInfo is the bean marshalled as the SOAP fault detail; message is only the exception
     * text.
     */
    public DeleteFileFaultMsg(String message, DeleteFileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, and also keeps the cause chain.
     */
    public DeleteFileFaultMsg(String message, DeleteFileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public DeleteFileFault getFaultInfo() {
        return faultInfo;
    }

}
