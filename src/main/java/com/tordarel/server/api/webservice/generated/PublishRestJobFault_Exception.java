package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the PublishRestJobFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "PublishRestJobFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class PublishRestJobFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private PublishRestJobFault faultInfo;

    public PublishRestJobFault_Exception(String message, PublishRestJobFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PublishRestJobFault_Exception(String message, PublishRestJobFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * JAX-WS reads the fault detail through getFaultInfo, so its name and return type must stay;
     * the WebFault name must equal PublishRestJobFault's root element name.
     */
    public PublishRestJobFault getFaultInfo() {
        return faultInfo;
    }

}
