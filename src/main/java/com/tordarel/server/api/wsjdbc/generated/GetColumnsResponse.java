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
 *         &lt;element name="out" type="QueryResultMetadata"/>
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
    "out"
})
@XmlRootElement(name = "GetColumnsResponse")
public class GetColumnsResponse {

    // The element is named "out"; renaming the field changes the XML element name unless an
    // explicit name is given.
    @XmlElement(required = true)
    protected QueryResultMetadata out;

    /**
     * Gets the value of the out property.
     * 
     * @return
     *     possible object is
     *     {@link QueryResultMetadata }
     *     
     */
    public QueryResultMetadata getOut() {
        // Returns null if the element was absent.
        return out;
    }

    /**
     * Sets the value of the out property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueryResultMetadata }
     *     
     */
    public void setOut(QueryResultMetadata value) {
        // Stores the reference with no copy.
        this.out = value;
    }

}
