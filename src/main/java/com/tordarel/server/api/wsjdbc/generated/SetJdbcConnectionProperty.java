package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sessionToken" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="adapterHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="connectionHandle" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="property" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="propertyValue" type="{http://www.w3.org/2001/XMLSchema}anyType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "sessionToken",
        "adapterHandle",
        "connectionHandle",
        "property",
        "propertyValue"
})
@XmlRootElement(name = "SetJdbcConnectionProperty")
public class SetJdbcConnectionProperty {

    // JAXB binds fields directly (FIELD access), so renaming a field changes the XML element name;
    // propOrder lists these names and must be kept in step.
    @XmlElement(required = true)
    protected String sessionToken;
    // Required in the schema, but JAXB does not check this on unmarshal unless schema validation
    // is turned on, so a missing element leaves the field null.
    @XmlElement(required = true)
    protected String adapterHandle;
    @XmlElement(required = true)
    protected String connectionHandle;
    // The enum is written as a plain xs:string in the schema; only values that map to a
    // JdbcConnectionProperty constant can be bound when reading XML.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected JdbcConnectionProperty property;
    // Declared as anyType, so the value can be any XML content; a caller must check its runtime
    // type before casting.
    @XmlElement(required = true)
    protected Object propertyValue;

    /**
     * Gets the value of the sessionToken property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the value of the sessionToken property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    /**
     * Gets the value of the adapterHandle property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAdapterHandle() {
        return adapterHandle;
    }

    /**
     * Sets the value of the adapterHandle property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAdapterHandle(String value) {
        this.adapterHandle = value;
    }

    /**
     * Gets the value of the connectionHandle property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConnectionHandle() {
        return connectionHandle;
    }

    /**
     * Sets the value of the connectionHandle property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConnectionHandle(String value) {
        this.connectionHandle = value;
    }

    /**
     * Gets the value of the property property.
     *
     * @return possible object is
     * {@link JdbcConnectionProperty }
     */
    public JdbcConnectionProperty getProperty() {
        return property;
    }

    /**
     * Sets the value of the property property.
     *
     * @param value allowed object is
     *              {@link JdbcConnectionProperty }
     */
    public void setProperty(JdbcConnectionProperty value) {
        this.property = value;
    }

    /**
     * Gets the value of the propertyValue property.
     *
     * @return possible object is
     * {@link Object }
     */
    public Object getPropertyValue() {
        return propertyValue;
    }

    /**
     * Sets the value of the propertyValue property.
     *
     * @param value allowed object is
     *              {@link Object }
     */
    public void setPropertyValue(Object value) {
        this.propertyValue = value;
    }

}
