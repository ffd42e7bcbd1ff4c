package com.tordarel.server.api.webservice.generated;

import javax.xml.ws.WebFault;

/**
 * Checked exception thrown for the GetJobExecutionHierarchyFault fault; the detail travels in faultInfo.
 */
@WebFault(name = "GetJobExecutionHierarchyFault", targetNamespace = "http://server.tordarel.com/CloverServerWS/")
public class GetJobExecutionHierarchyFault_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private GetJobExecutionHierarchyFault faultInfo;

    /**
     * The class name ends in _Exception because the detail type already uses the name
     * GetJobExecutionHierarchyFault. faultInfo is stored as given and returned as the same
     * instance.
     */
    public GetJobExecutionHierarchyFault_Exception(String message, GetJobExecutionHierarchyFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public GetJobExecutionHierarchyFault_Exception(String message, GetJobExecutionHierarchyFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public GetJobExecutionHierarchyFault getFaultInfo() {
        return faultInfo;
    }

}
