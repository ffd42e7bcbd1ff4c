package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdapterStats complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AdapterStats">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="adapterHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="idleTime" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterStats", propOrder = {
    "adapterHandle",
    "idleTime"
})
public class AdapterStats {

    // With field access, JAXB reads and writes this field directly, so setter logic would be
    // skipped during unmarshalling. The name must stay in step with propOrder, or building the
    // JAXB context fails.
    @XmlElement(required = true)
    protected String adapterHandle;
    // A primitive long cannot be null, so an absent element leaves 0 and the value is always
    // written out. Zero cannot be told apart from a missing value.
    protected long idleTime;

    /**
     * Gets the value of the adapterHandle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdapterHandle() {
        // Returns null if the element was never set or unmarshalled.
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
        // Null is accepted here even though the schema marks the element required; nothing in this
        // class checks it.
        this.adapterHandle = value;
    }

    /**
     * Gets the value of the idleTime property.
     * 
     */
    public long getIdleTime() {
        return idleTime;
    }

    /**
     * Sets the value of the idleTime property.
     * 
     */
    public void setIdleTime(long value) {
        this.idleTime = value;
    }

}
