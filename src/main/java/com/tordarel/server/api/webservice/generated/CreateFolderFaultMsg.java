package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the CreateFolder_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "CreateFolder_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class CreateFolderFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private CreateFolderFault faultInfo;

    /**
     * The message is the exception text. The SOAP fault detail is faultInfo, held as given, so a
     * null here yields a null from getFaultInfo.
     */
    public CreateFolderFaultMsg(String message, CreateFolderFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CreateFolderFaultMsg(String message, CreateFolderFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public CreateFolderFault getFaultInfo() {
        return faultInfo;
    }

}
