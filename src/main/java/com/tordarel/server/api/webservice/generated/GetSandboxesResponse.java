/*
 * Returns the SandboxInfo list for GetSandboxes, each entry marshalled as a repeated sandboxes
 * element in list order.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetSandboxes operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sandboxes"
})
@XmlRootElement(name = "GetSandboxesResponse")
public class GetSandboxesResponse {

    // No setter exists; the list is filled by adding to what getSandboxes() returns.
    protected List<SandboxInfo> sandboxes;

    // Lazily creates the list, so the result is never null. Callers get the live list, and changes
    // to it go into the marshalled response.
    public List<SandboxInfo> getSandboxes() {
        if (sandboxes == null) {
            sandboxes = new ArrayList<SandboxInfo>();
        }
        return this.sandboxes;
    }

}
