package com.tordarel.server.api.debug.generated;

import com.tordarel.server.api.debug.generated.model.Breakpoint;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "rootRunId",
    "breakpoints"
})
@XmlRootElement(name = "AddBreakpoints")
public class AddBreakpoints {

    // Required in the schema, so marshalling a request with this left null yields XML that the
    // schema rejects.
    @XmlElement(required = true)
    protected String sessionToken;
    // A primitive long is always written, and an unset value goes out as 0 rather than being left
    // out.
    protected long rootRunId;
    // Kept null until first read, so a request with no breakpoint elements and one never touched
    // by the getter look the same.
    protected List<Breakpoint> breakpoints;

    /**
     * Gets the value of the sessionToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the value of the sessionToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    /**
     * Gets the value of the rootRunId property.
     * 
     */
    public long getRootRunId() {
        return rootRunId;
    }

    /**
     * Sets the value of the rootRunId property.
     * 
     */
    public void setRootRunId(long value) {
        this.rootRunId = value;
    }

    /**
     * Gets the value of the breakpoints property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the breakpoints property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBreakpoints().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Breakpoint }
     * 
     * 
     */
    public List<Breakpoint> getBreakpoints() {
        // Creating the list on first access means callers never see null and can add items
        // directly, and an unmarshalled request with no breakpoints reads as an empty list.
        if (breakpoints == null) {
            breakpoints = new ArrayList<Breakpoint>();
        }
        return this.breakpoints;
    }

}
