package com.tordarel.server.api.debug.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sessionToken" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="runId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="threadId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "runId",
    "threadId"
})
@XmlRootElement(name = "Resume")
public class Resume {

    // Required by the schema, so a null token produces XML that fails validation against it.
    @XmlElement(required = true)
    protected String sessionToken;
    // Primitive, so it is always marshalled, and a missing runId defaults to 0 rather than being
    // detectable as absent.
    protected long runId;
    // Boxed because the schema marks threadId minOccurs="0": null means the element is omitted,
    // which is distinct from an explicit thread id of 0.
    protected Long threadId;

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
     * Gets the value of the runId property.
     * 
     */
    public long getRunId() {
        return runId;
    }

    /**
     * Sets the value of the runId property.
     * 
     */
    public void setRunId(long value) {
        this.runId = value;
    }

    /**
     * Gets the value of the threadId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getThreadId() {
        // May return null when the request carried no threadId, so callers must check before
        // unboxing to avoid a NullPointerException.
        return threadId;
    }

    /**
     * Sets the value of the threadId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setThreadId(Long value) {
        this.threadId = value;
    }

}
