package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetGraphTracking_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetGraphTracking_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetGraphTrackingFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetGraphTrackingFault faultInfo;

    /**
     * Only faultInfo carries the detail element, and the message becomes the exception text. Both
     * constructors store faultInfo as given, so it may be null.
     */
    public GetGraphTrackingFaultMsg(String message, GetGraphTrackingFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetGraphTrackingFaultMsg(String message, GetGraphTrackingFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetGraphTrackingFault getFaultInfo() {
        return faultInfo;
    }

}
