package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GenerateOAuth2DefaultRedirectUrlResponse_fault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GenerateOAuth2DefaultRedirectUrlResponse_fault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GenerateOAuth2DefaultRedirectUrlFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private Object faultInfo;

    /**
     * faultInfo is a plain Object rather than a typed detail class, so callers must cast it. It
     * may also be null.
     */
    public GenerateOAuth2DefaultRedirectUrlFaultMsg(String message, Object faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GenerateOAuth2DefaultRedirectUrlFaultMsg(String message, Object faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public Object getFaultInfo() {
        return faultInfo;
    }

}
