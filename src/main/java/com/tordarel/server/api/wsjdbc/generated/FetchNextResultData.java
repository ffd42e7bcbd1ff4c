package com.tordarel.server.api.wsjdbc.generated;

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
 *         &lt;element name="adapterHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="connectionHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="queryResultHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "adapterHandle",
    "connectionHandle",
    "queryResultHandle"
})
@XmlRootElement(name = "FetchNextResultData")
public class FetchNextResultData {

    // All four elements are required and are written in propOrder order.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String adapterHandle;
    @XmlElement(required = true)
    protected String connectionHandle;
    // The same result handle can be sent in repeated requests; nothing in this class tracks state
    // between calls.
    @XmlElement(required = true)
    protected String queryResultHandle;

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
     * Gets the value of the adapterHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdapterHandle() {
        return adapterHandle;
    }

    /**
     * Sets the value of the adapterHandle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAdapterHandle(String value) {
        this.adapterHandle = value;
    }

    /**
     * Gets the value of the connectionHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnectionHandle() {
        return connectionHandle;
    }

    /**
     * Sets the value of the connectionHandle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnectionHandle(String value) {
        this.connectionHandle = value;
    }

    /**
     * Gets the value of the queryResultHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQueryResultHandle() {
        // Returns null when unset.
        return queryResultHandle;
    }

    /**
     * Sets the value of the queryResultHandle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQueryResultHandle(String value) {
        // Stores the value without any check.
        this.queryResultHandle = value;
    }

}
