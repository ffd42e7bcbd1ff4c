package com.tordarel.server.api.wsjdbc.generated;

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
 *         &lt;element name="queryHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parameters" type="QueryParameter" maxOccurs="unbounded" minOccurs="0"/>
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
    "queryHandle",
    "parameters"
})
@XmlRootElement(name = "ExecutePreparedQuery")
public class ExecutePreparedQuery {

    // The four required strings come before the repeating parameters in propOrder.
    @XmlElement(required = true)
    protected String sessionToken;
    // Required; null is not rejected here.
    @XmlElement(required = true)
    protected String adapterHandle;
    // Required; null is not rejected here.
    @XmlElement(required = true)
    protected String connectionHandle;
    // Required; null is not rejected here.
    @XmlElement(required = true)
    protected String queryHandle;
    // This field has no @XmlElement because minOccurs is 0 and maxOccurs is unbounded: each list
    // item becomes a repeated parameters element, and an empty or null list writes none.
    protected List<QueryParameter> parameters;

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
     * Gets the value of the queryHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQueryHandle() {
        return queryHandle;
    }

    /**
     * Sets the value of the queryHandle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQueryHandle(String value) {
        this.queryHandle = value;
    }

    /**
     * Gets the value of the parameters property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameters property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameters().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueryParameter }
     * 
     * 
     */
    public List<QueryParameter> getParameters() {
        // Creates the list lazily so callers can always add to it. Afterwards, a null list and an
        // empty list marshal the same.
        if (parameters == null) {
            // This is a mutable list. Parameters are written in list order, so insertion order
            // sets the XML order.
            parameters = new ArrayList<QueryParameter>();
        }
        // Returns the live list rather than a copy, so changes go straight into the request.
        return this.parameters;
    }

}
