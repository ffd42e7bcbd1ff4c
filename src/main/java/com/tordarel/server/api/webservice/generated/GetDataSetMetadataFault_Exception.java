/*
 * Checked exception that carries the GetDataSetMetadataFault detail. The @WebFault annotation
 * links it to that fault element in the service namespace.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

@WebFault(name = "GetDataSetMetadataFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetDataSetMetadataFault_Exception
    extends Exception
{

    /**
     * Assigned only in the constructors and never changed afterward, so getFaultInfo returns
     * exactly what was passed in, null included.
     */
    private GetDataSetMetadataFault faultInfo;

    public GetDataSetMetadataFault_Exception(String message, GetDataSetMetadataFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetDataSetMetadataFault_Exception(String message, GetDataSetMetadataFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetDataSetMetadataFault getFaultInfo() {
        return faultInfo;
    }

}
