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
    "connectionHandle"
})
@XmlRootElement(name = "CloseJdbcConnection")
public class CloseJdbcConnection {

    // Required in the schema, but a null is only caught if schema validation is switched on for
    // the marshaller or unmarshaller.
    @XmlElement(required = true)
    protected String sessionToken;
    // The elements are written in propOrder order. Reordering or renaming fields means updating
    // propOrder to match.
    @XmlElement(required = true)
    protected String adapterHandle;
    // The connection handle is sent together with the adapter handle and is given as a separate
    // required element.
    @XmlElement(required = true)
    protected String connectionHandle;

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
        // No check is made here; an empty string passes just as a null does.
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
        // Stores the reference as given, with no copy or validation.
        this.connectionHandle = value;
    }

}
