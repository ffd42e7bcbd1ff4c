package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the ListFiles_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "ListFiles_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class ListFilesFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private ListFilesFault faultInfo;

    /**
     * Nothing here checks faultInfo for null. getFaultInfo returns whatever reference was passed
     * in.
     */
    public ListFilesFaultMsg(String message, ListFilesFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ListFilesFaultMsg(String message, ListFilesFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ListFilesFault getFaultInfo() {
        return faultInfo;
    }

}
